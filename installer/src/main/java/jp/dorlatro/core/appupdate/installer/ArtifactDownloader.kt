package jp.dorlatro.core.appupdate.installer

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.io.readByteArray

/**
 * Streams a URL's bytes to a target file by way of a `.part` file, reporting
 * download progress, and recovers from mid-transfer faults.
 *
 * Recovery is **range-based**, not a blind restart: an interrupted transfer
 * keeps its `.part` prefix on disk, and the next attempt asks the server to
 * resume at that byte offset (`Range: bytes=N-`). Any failure other than
 * cancellation or an [InstallException] is waited out with exponential backoff,
 * then retried. When the server ignores the range and answers `200` with the
 * whole body, the download restarts from zero; when it answers
 * `416 Range Not Satisfiable`, any partial bytes are discarded and the next
 * attempt fetches the file fresh. If every attempt fails the transfer is
 * abandoned and the final `.part` left in place — it is never promoted to the
 * target.
 */
internal class ArtifactDownloader(
    private val client: HttpClient,
    private val maxAttempts: Int = 4,
    private val retryDelayMillis: Long = 1_000L,
) {

    /**
     * @param onProgress invoked as bytes arrive with `(downloadedSoFar, totalOrNull)`.
     * @return the promoted [target]
     * @throws CancellationException when the calling scope is cancelled — always
     *   surfaced immediately, never retried.
     * @throws InstallException a non-retriable download failure (an HTTP status
     *   that is neither a success nor 416).
     * @throws java.io.IOException when every one of [maxAttempts] attempts fails
     *   (including a body short of a declared length or a failed promote rename);
     *   the `.part` is left in place and nothing is promoted.
     */
    suspend fun download(
        url: String,
        target: File,
        onProgress: (downloaded: Long, total: Long?) -> Unit,
    ): File {
        val partFile = File(target.parentFile, "${target.name}.part")
        // A fresh download discards any previous target.
        if (target.exists()) target.delete()

        var lastFailure: Throwable? = null
        repeat(maxAttempts) { attempt ->
            if (attempt > 0) delay(retryDelayMillis shl (attempt - 1))
            try {
                downloadOnce(url, partFile, onProgress)
                if (target.exists()) target.delete()
                if (!partFile.renameTo(target)) {
                    throw IOException("could not move the downloaded artifact into place")
                }
                return target
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (e is InstallException) throw e
                lastFailure = e
            }
        }
        throw IOException(
            "download failed after $maxAttempts attempts: ${lastFailure?.message ?: "unknown error"}",
            lastFailure,
        )
    }

    /** One transfer attempt, resuming from [partFile]'s current length. */
    private suspend fun downloadOnce(
        url: String,
        partFile: File,
        onProgress: (downloaded: Long, total: Long?) -> Unit,
    ) {
        val resumeFrom = if (partFile.exists()) partFile.length() else 0L
        client.prepareGet(url) {
            if (resumeFrom > 0L) header(HttpHeaders.Range, "bytes=$resumeFrom-")
        }.execute { response ->
            when {
                // Resume honoured: append onto the existing prefix.
                response.status == HttpStatusCode.PartialContent -> Unit
                // The server sent the whole body: restart instead of gluing it
                // onto the stale prefix.
                response.status == HttpStatusCode.OK -> {
                    if (resumeFrom > 0L) partFile.delete()
                }
                // The requested range no longer fits the resource: drop the
                // prefix and report retriable so the next attempt starts over.
                response.status == HttpStatusCode.RequestedRangeNotSatisfiable -> {
                    partFile.delete()
                    throw IOException("stale partial download discarded; restarting")
                }
                !response.status.isSuccess() -> throw InstallException(
                    "artifact download returned HTTP ${response.status.value}",
                )
            }
            var downloaded = if (partFile.exists()) partFile.length() else 0L
            // Prefer the full length named by Content-Range; otherwise the body
            // length plus the prefix already on disk.
            val total = parseTotalLength(
                contentRange = response.headers[HttpHeaders.ContentRange],
                bodyLength = response.contentLength(),
                resumedAt = downloaded,
            )
            onProgress(downloaded, total)
            FileOutputStream(partFile, true).use { out ->
                val channel = response.bodyAsChannel()
                // Copy the body chunk by chunk, reporting progress after each chunk.
                while (!channel.isClosedForRead) {
                    val packet = channel.readRemaining(65_536L)
                    while (!packet.exhausted()) {
                        val bytes = packet.readByteArray()
                        out.write(bytes)
                        downloaded += bytes.size
                        onProgress(downloaded, total)
                    }
                }
                out.flush()
            }
            if (total != null && partFile.length() != total) {
                throw IOException("incomplete download: ${partFile.length()} of $total bytes")
            }
        }
    }

    /**
     * Resolves the entity's full length: `Content-Range: bytes a-b/total` names
     * it directly; otherwise the body length plus [resumedAt] is the total;
     * anything else — unparseable input, `*`, no body length — leaves it unknown.
     */
    private fun parseTotalLength(contentRange: String?, bodyLength: Long?, resumedAt: Long): Long? {
        contentRange
            ?.substringAfter('/', "")?.trim()
            ?.toLongOrNull()
            ?.let { return it }
        return bodyLength?.let { it + resumedAt }
    }

    private companion object
}
