/*
 * Tests the HTTP client that KtorfitFactory.Builder builds, against a local JDK HttpServer on a
 * free port of 127.0.0.1. Each test sets respond to pick a status and body from the request path
 * and Authorization value. The handler appends one line per request to seen, and the tests compare
 * that list with the paths and headers they expect. start installs the handler and replaces
 * Kermit's log writers with one that fills logged, so tests can read what the client and Logger
 * wrote. stop shuts the server down after each test.
 */
package jp.dorlatro.core.http

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.InetSocketAddress
import jp.dorlatro.core.http.exception.HttpCodeException
import jp.dorlatro.core.http.provider.DefaultHeaderProvider
import jp.dorlatro.core.http.provider.HeaderProvider
import jp.dorlatro.core.http.response.DefaultApiResponse
import jp.dorlatro.core.logging.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import co.touchlab.kermit.Logger as KermitLogger

class KtorfitFactoryTest {

    @Serializable
    data class Item(val itemName: String)

    /** What the server saw: path with query, and the Authorization and X-Count headers. */
    private val seen = mutableListOf<String>()
    /**
     * Answer for tests that set none: status 200 with an empty JSON object.
     */
    private var respond: (path: String, auth: String?) -> Pair<Int, String> = { _, _ -> 200 to "{}" }
    /**
     * Port 0 lets the OS choose a free port, and base reads the bound port back, so no fixed port
     * can clash.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val logged = mutableListOf<Pair<Severity, String>>()

    @BeforeTest
    fun start() {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            val auth = exchange.requestHeaders.getFirst("Authorization")
            // listOfNotNull drops absent headers, so a plain request records only its path, such
            // as "/api/items?q=1", and an authorized one records "/api/me Bearer old".
            seen += listOfNotNull(path, auth, exchange.requestHeaders.getFirst("X-Count")).joinToString(" ")
            val (status, body) = respond(path, auth)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body such as
            // the bare 404 needs -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Verbose lets every severity through, so each test starts from the same minimum; the
        // Logger test lowers it and restores it.
        KermitLogger.setMinSeverity(Severity.Verbose)
        KermitLogger.setLogWriters(object : LogWriter() {
            override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
                logged += severity to message
            }
        })
    }

    @AfterTest
    fun stop() {
        // 0 means stop without waiting for open exchanges.
        server.stop(0)
    }

    /**
     * Every client resolves relative paths under base + "/api/"; configure adds test-specific
     * settings before build, and only the underlying Ktor HttpClient is used.
     */
    private fun client(configure: KtorfitFactory.Builder.() -> Unit = {}): HttpClient =
        KtorfitFactory.Builder().setBaseUrl("$base/api/").apply(configure).build().ktorfit.httpClient

    @Test
    fun `client sends relative to the base URL and decodes the JSON envelope`() = runBlocking {
        // build without setBaseUrl throws IllegalArgumentException, so a base URL is required.
        assertFailsWith<IllegalArgumentException> { KtorfitFactory.Builder().build() }
        // The JSON uses snake_case item_name and carries an unknown extra key. Decoding to
        // Item("pen") shows snake_case mapping and that unknown keys are ignored, and the field
        // missing from the JSON ends up null.
        respond = { _, _ -> 200 to """{"success":true,"code":"OK","data":{"item_name":"pen"},"extra":1}""" }
        val http = client {
            setConnectTimeoutMillis(2_000)
            setSocketTimeoutMillis(2_000)
            setLenient(true)
        }

        // The relative path "items?q=1" arrives at the server as "/api/items?q=1".
        val response = http.get("items?q=1").body<DefaultApiResponse<Item>>()

        assertEquals(DefaultApiResponse(true, "OK", Item("pen"), null), response)
        assertEquals(listOf("/api/items?q=1"), seen)
    }

    @Test
    fun `non-2xx responses become HttpCodeException`() = runBlocking {
        // Paths ending in bad get a JSON error body with message and code; every other path gets a
        // 404 with no body.
        respond = { path, _ ->
            if (path.endsWith("bad")) 422 to """{"message":"bad input","code":"E42"}""" else 404 to ""
        }
        val http = client()

        val fromBody = assertFailsWith<HttpCodeException> { http.get("bad") }
        val fromStatus = assertFailsWith<HttpCodeException> { http.get("gone") }

        assertEquals("E42" to "bad input", fromBody.code to fromBody.message)
        // With no body to parse, the code is built from the status as HTTP_404 and the message is
        // the reason phrase.
        assertEquals("HTTP_404" to "Not Found", fromStatus.code to fromStatus.message)
    }

    /**
     * headers always sends "Bearer old", and loadHeaders returns reloaded, which a test can change
     * to make a reload yield nothing.
     */
    private class Tokens(var reloaded: List<Pair<String, String>>) : HeaderProvider {
        override val headers = listOf("Authorization" to "Bearer old")
        override suspend fun loadHeaders() = reloaded
    }

    @Test
    fun `auth headers are sent and a 401 resends once with reloaded headers`() = runBlocking {
        // Only "Bearer new" is accepted; anything else gets a 401 with an empty body.
        respond = { _, auth -> if (auth == "Bearer new") 200 to "ok" else 401 to "" }
        val tokens = Tokens(listOf("Authorization" to "Bearer new"))

        assertEquals("ok", client { setAuth(tokens) }.get("me").bodyAsText())
        // The first request carries the old header and gets a 401. The client then calls
        // loadHeaders and resends once with the new header, which makes two lines.
        assertEquals(listOf("/api/me Bearer old", "/api/me Bearer new"), seen)

        seen.clear()
        // When the reload yields no headers there is no resend: one request is seen, and the 401
        // surfaces as HttpCodeException with code HTTP_401.
        tokens.reloaded = emptyList()
        val error = assertFailsWith<HttpCodeException> { client { setAuth(tokens) }.get("me") }
        assertEquals("HTTP_401", error.code)
        assertEquals(listOf("/api/me Bearer old"), seen)
    }

    @Test
    fun `token storage headers are read anew for every request`() = runBlocking {
        var count = 0
        val http = client {
            setTokenStorage(object : DefaultHeaderProvider {
                // The getter increments count on each read, so the values 1 and then 2 show the
                // headers are read once for each request rather than once at build.
                override val headers get() = listOf("X-Count" to "${++count}")
            })
        }

        http.get("a")
        http.get("b")

        assertEquals(listOf("/api/a 1", "/api/b 2"), seen)
    }

    @Test
    fun `base URL provider moves requests under the base URL to the resolved base`() = runBlocking {
        // A request under $base/api/ is moved to $base/large, giving /large/items?q=1, while the
        // absolute URL $base/other is outside the base and goes out unchanged.
        val http = client { setBaseUrlProvider { "$base/large" } }

        http.get("items?q=1")
        http.get("$base/other")

        assertEquals(listOf("/large/items?q=1", "/other"), seen)
    }

    @Test
    fun `logging sends request and response lines to Logger`() = runBlocking {
        client { setLogging(true) }.get("items")

        val lines = logged.map { it.second }
        // Lines carry the "Ktor: " prefix and the full request URL; the whole list is printed if
        // an assertion fails.
        assertTrue(lines.any { it.startsWith("Ktor: REQUEST: $base/api/items") }, "$lines")
        assertTrue(lines.any { it.startsWith("Ktor: RESPONSE: 200") }, "$lines")
    }

    @Test
    fun `Logger writes at debug level only when the minimum severity allows it`() {
        // This call yields one Debug line, "x 1, null". At minimum Info the Debug call for
        // "hidden" is dropped, so logged holds just one entry.
        Logger.log("x", 1, null)
        KermitLogger.setMinSeverity(Severity.Info)
        Logger.log("hidden")
        // Restores Verbose so the remaining log output is not filtered.
        KermitLogger.setMinSeverity(Severity.Verbose)

        assertEquals(listOf(Severity.Debug to "x 1, null"), logged)
    }
}
