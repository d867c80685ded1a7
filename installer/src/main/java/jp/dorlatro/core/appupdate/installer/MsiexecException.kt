package jp.dorlatro.core.appupdate.installer

import java.io.File

/**
 * Thrown when msiexec exits with a non-success code. The message carries the
 * exit code, its named meaning (see [describeExitCode]), and a pointer at the
 * on-disk msiexec log.
 */
internal class MsiexecException(
    /** msiexec's raw exit code. */
    private val exitCode: Int,
    logFile: File,
) : Exception(
    "msiexec failed with code $exitCode: ${describeExitCode(exitCode)} " +
        "(log: ${logFile.absolutePath})",
)
