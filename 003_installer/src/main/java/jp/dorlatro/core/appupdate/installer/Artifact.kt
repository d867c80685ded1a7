package jp.dorlatro.core.appupdate.installer

import java.io.File

/**
 * A downloadable artifact: where to fetch it, where to save it, and the
 * download itself.
 */
interface Artifact {

    /** Where to download from. */
    val url: String

    /** Where to save the downloaded file. */
    val target: File

    /** Download the artifact's bytes to [target]. Throws on failure. */
    suspend fun download(target: File)

    /** An error recorded for this artifact, if any; none by default. */
    val failure: Throwable?
        get() = null
}
