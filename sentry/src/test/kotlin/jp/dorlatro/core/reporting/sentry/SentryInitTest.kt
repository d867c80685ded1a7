/*
 * Tests Sentry's init against a local HttpServer that takes the place of Sentry's envelope
 * endpoint. The handler un-gzips the body when it is marked gzip, splits the envelope into lines
 * and stores each event item's payload, prefixed with the request path, in events. Tests call
 * Sentry.close before asserting so that queued events have been sent; stop closes again and stops
 * the server.
 */
package jp.dorlatro.core.reporting.sentry

import com.sun.net.httpserver.HttpServer
import io.sentry.kotlin.multiplatform.Sentry
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import jp.dorlatro.core.logging.LogLevel
import jp.dorlatro.core.reporting.ReporterHub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SentryInitTest {

    /** The payload of every event item that arrived, with the path it was posted to. */
    private val events = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val input = exchange.requestBody.let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
            }
            val lines = input.readBytes().decodeToString().lines()
            for (i in 1 until lines.size - 1 step 2) {
                if ("\"type\":\"event\"" in lines[i]) events += "${exchange.requestURI.path} ${lines[i + 1]}"
            }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    /**
     * Key in the user part and project 1, so events are posted to /api/1/envelope/.
     */
    private val dsn = "http://key@127.0.0.1:${server.address.port}/1"

    @AfterTest
    fun stop() {
        Sentry.close()
        server.stop(0)
    }

    @Test
    fun `a blank DSN leaves the SDK and the hub untouched`() {
        // A whitespace-only DSN counts as blank: init returns false, and the later message reaches
        // no reporter.
        assertFalse(init(Platform.ANDROID_APP, dsn = "  "))
        ReporterHub.reportMessage("dropped", LogLevel.ERROR, emptyMap())
        Sentry.close()

        assertFalse(Sentry.isEnabled())
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun `after init ReporterHub calls reach Sentry`() {
        assertTrue(init(Platform.WINDOWS_POS, dsn = dsn))
        ReporterHub.setUser("adid-1", "a@example.com")
        ReporterHub.setTag("shop", "42")
        ReporterHub.reportException(IllegalStateException("boom"), mapOf("stage" to "test"))
        // Clearing the user before the message keeps adid-1 out of the second event, while the
        // shop tag stays on both.
        ReporterHub.setUser(null, null)
        ReporterHub.reportMessage("hello", LogLevel.WARNING, mapOf("k" to "v"))
        Sentry.close()

        assertEquals(2, events.size, "$events")
        // With a Boolean key, sortedBy puts false first, so the event containing boom comes first
        // whatever the arrival order.
        val (exception, message) = events.sortedBy { "boom" !in it }
        assertTrue(exception.startsWith("/api/1/envelope/ "))
        // Platform.WINDOWS_POS appears in the payload as "windowsPOS".
        for (part in listOf("\"value\":\"boom\"", "\"platform\":\"windowsPOS\"", "\"shop\":\"42\"", "\"stage\":\"test\"",
            "\"id\":\"adid-1\"", "\"email\":\"a@example.com\"")) {
            assertTrue(part in exception, part)
        }
        for (part in listOf("\"formatted\":\"hello\"", "\"level\":\"warning\"", "\"k\":\"v\"", "\"shop\":\"42\"")) {
            assertTrue(part in message, part)
        }
        assertFalse("adid-1" in message)
    }
}
