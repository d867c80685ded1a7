package jp.dorlatro.core.appupdate.installer

import java.io.File

/**
 * A downloaded artifact's installer: the file extension it takes, the folder
 * it is saved in, and the hand-off of the downloaded file.
 */
interface Artifact {

    /** File extension appended to the downloaded file's name, such as ".msi". */
    val extension: String

    /** The folder the artifact is downloaded into. */
    fun target(): File

    /** Hand the downloaded [file] on to be installed. Throws on failure. */
    suspend fun download(file: File)

    /** A failure left behind by an earlier install, if any; none by default. */
    fun failureCause(): Throwable? = null
}
