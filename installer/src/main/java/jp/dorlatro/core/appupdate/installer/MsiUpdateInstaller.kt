/*
 * Stages and runs an MSI update on Windows by handing msiexec to a hidden PowerShell helper and
 * then ending this JVM. download builds the helper script through InstallScripts, starts it with
 * its output going to update-helper.log, checks that it is still alive after 1.5 seconds and calls
 * exitProcess. The helper and failureCause share install-result.log: download deletes it, the
 * helper writes msiexec's exit code into it, and a later failureCause call reads and deletes it.
 */
package jp.dorlatro.core.appupdate.installer

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs an update delivered as an MSI package.
 * The only outcome it can report is msiexec's exit code, read back by [failureCause].
 */
class MsiUpdateInstaller : Artifact {
  override val extension: String = ".msi"

  /**
   * Staging directory for the downloaded installer, under the system temp directory.
   */
  override fun target(): File = File(System.getProperty("java.io.tmpdir"), "TaxFreePOS-update")

  /**
   * Hands the installer off to a hidden PowerShell helper, then exits this JVM.
   * The helper waits for this process to exit, runs msiexec and relaunches the app.
   *
   * @throws AppUpdateException if not running on Windows.
   * @throws IllegalStateException if the helper exits right after starting.
   */
  override suspend fun download(file: File) {
    // Runs on the IO dispatcher because it blocks on file deletion and on waiting for the process.
    // On success, exitProcess ends the JVM inside this block, so the call never returns normally.
    withContext(Dispatchers.IO) {
      // A missing os.name becomes empty, which fails the Windows check.
      val os = System.getProperty("os.name").orEmpty()
      if (!os.startsWith("Windows", ignoreCase = true)) {
        throw AppUpdateException("The MSI update can only be installed on Windows (running on $os). The installer was downloaded to ${file.absolutePath}.")
      }
      // failureCause looks for the result in target(), so the two only line up when file sits
      // directly in target().
      val dir = file.parentFile
      // A leftover result file from an earlier attempt would be read as this attempt's outcome.
      val resultLog = File(dir, "install-result.log")
      resultLog.delete()
      val pid = ProcessHandle.current().pid()
      // Our own process name, so the helper only waits on the pid while it still belongs to this app.
      val ourCommand = ProcessHandle.current().info().command().orElse("")
      // An unknown command gives an empty name, which makes the helper skip its name check and
      // wait on the pid alone.
      val ourName = File(ourCommand).nameWithoutExtension
      val installLog = File(dir, "install.log")
      // Absent when not started from a jpackage launcher; then the helper doesn't relaunch the app.
      val newExe = System.getProperty("jpackage.app-path")?.takeIf(String::isNotBlank)
      val script = InstallScripts.buildInstallScript(pid, ourName, file, installLog, resultLog, newExe)
      // -EncodedCommand: the generated script carries paths, so it is passed without any command-line quoting.
      val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
      val process = ProcessBuilder(
        "powershell",
        "-NoProfile",
        "-NonInteractive",
        "-ExecutionPolicy",
        "Bypass",
        "-WindowStyle",
        "Hidden",
        "-EncodedCommand",
        encoded,
      ).directory(dir)
        .redirectErrorStream(true)
        .redirectOutput(File(dir, "update-helper.log"))
        .start()
      // Make sure the helper is still running before this JVM goes away.
      if (process.waitFor(1500, TimeUnit.MILLISECONDS)) {
        error("The update helper exited immediately (code ${process.exitValue()}); see ${File(dir, "update-helper.log").absolutePath}")
      }
      // The helper installs the update once this process has exited.
      exitProcess(0)
    }
  }

  /** Reads the msiexec exit code the update helper left behind. */
  override fun failureCause(): Throwable? {
    val resultLog = File(target(), "install-result.log")
    // No file means no helper result is pending, for example when no update was tried since the
    // last check.
    if (!resultLog.isFile) return null
    // Anything that isn't a number counts as an unknown result.
    val exitCode = runCatching { resultLog.readText().trim().toInt() }.getOrNull()
    // Consumed, so a later check doesn't report the same result again.
    resultLog.delete()
    // Example: a file holding 1603 yields an MsiexecException pointing at install.log, while 3010
    // or non-numeric text yields null.
    return InstallScripts.exitCodeError(exitCode, File(target(), "install.log"))
  }

  companion object
}
