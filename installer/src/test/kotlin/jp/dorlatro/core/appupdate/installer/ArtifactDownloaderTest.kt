/*
 * Tests ArtifactDownloader's resume and retry rules against a local HttpServer whose handler each
 * test sets. The server stores every request's Range header in ranges, passes the parsed start
 * offset or null to handler, and closes the exchange. A part file next to the target stands for
 * bytes kept from an earlier attempt. download runs the downloader with 3 attempts and a 1 ms
 * delay and collects (done, total) progress pairs.
 */
package jp.dorlatro.core.appupdate.installer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class ArtifactDownloaderTest {

    /**
     * Bytes 0..999 converted with toByte, so every position has a known value to compare.
     */
    private val body = ByteArray(1000) { it.toByte() }
    /** The Range header of every request the server took, null where there was none. */
    private val ranges = mutableListOf<String?>()
    private var handler: (HttpExchange, Long?) -> Unit = { _, _ -> }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // "bytes=400-" is parsed to 400L; with no Range header the handler gets null.
            handler(exchange, range?.removePrefix("bytes=")?.removeSuffix("-")?.toLong())
            exchange.close()
        }
        start()
    }
    private val dir = Files.createTempDirectory("download").toFile()
    private val target = File(dir, "app.msi")
    private val part = File(dir, "app.msi.part")
    private val downloader = ArtifactDownloader(UpdateHttpClient.getHttpClient(), maxAttempts = 3, retryDelayMillis = 1)

    @AfterTest
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun HttpExchange.send(status: Int, bytes: ByteArray, length: Long = bytes.size.toLong()) {
        // A zero length is sent as -1, meaning no body.
        sendResponseHeaders(status, if (length == 0L) -1 else length)
        responseBody.write(bytes)
    }

    private fun download(progress: MutableList<Pair<Long, Long?>> = mutableListOf()) = runBlocking {
        downloader.download("http://127.0.0.1:${server.address.port}/app.msi", target) { done, total ->
            progress += done to total
        }
    }

    @Test
    fun `a 206 resumes from the part file with a Range request`() {
        // With 400 bytes already present, the downloader asks for bytes=400- and appends the 600
        // from the 206. Progress starts at 400 of 1000 and ends at 1000 of 1000, and no part file
        // is left.
        part.writeBytes(body.copyOfRange(0, 400))
        handler = { exchange, from ->
            exchange.responseHeaders.add("Content-Range", "bytes $from-999/1000")
            exchange.send(206, body.copyOfRange(from!!.toInt(), 1000))
        }
        val progress = mutableListOf<Pair<Long, Long?>>()

        assertEquals(target, download(progress))

        assertContentEquals(body, target.readBytes())
        assertEquals(listOf<String?>("bytes=400-"), ranges)
        assertEquals(400L to 1000L, progress.first())
        assertEquals(1000L to 1000L, progress.last())
        assertFalse(part.exists())
    }

    @Test
    fun `a 200 answer to a Range request restarts from zero`() {
        part.writeBytes(ByteArray(400) { 7 })
        // The server ignores Range and sends the whole body with 200, so the 400 old bytes must be
        // dropped; appending to them would give 1400 bytes.
        handler = { exchange, _ -> exchange.send(200, body) }

        download()

        assertContentEquals(body, target.readBytes())
        assertEquals(listOf<String?>("bytes=400-"), ranges)
    }

    @Test
    fun `a 416 discards the part file and the next attempt fetches it whole`() {
        // A 1200-byte part is past the 1000-byte body, so the Range request gets a 416. The part
        // is discarded and the next request carries no Range.
        part.writeBytes(ByteArray(1200) { 7 })
        handler = { exchange, from -> if (from != null) exchange.send(416, ByteArray(0)) else exchange.send(200, body) }

        download()

        assertContentEquals(body, target.readBytes())
        assertEquals(listOf("bytes=1200-", null), ranges)
    }

    @Test
    fun `a non-success status throws InstallException without retrying`() {
        handler = { exchange, _ -> exchange.send(404, ByteArray(0)) }

        assertFailsWith<InstallException> { download() }
        // A 404 is not retried: exactly one request, and the failure is an InstallException.
        assertEquals(1, ranges.size)
    }

    @Test
    fun `other failures are retried and then end in IOException`() {
        // Promises the whole body but sends only ten bytes.
        handler = { exchange, _ -> exchange.send(200, body.copyOfRange(0, 10), length = 1000) }

        // The short body is an I/O failure each time, so there are three attempts, then an
        // IOException, and no target file is created.
        assertFailsWith<IOException> { download() }
        assertEquals(3, ranges.size)
        assertFalse(target.exists())
    }
}
