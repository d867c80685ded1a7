/*
 * Assembles a Ktor HTTP client with a base URL, timeouts, JSON content negotiation, central error
 * mapping, optional logging and optional header plugins, then wraps it in a Ktorfit instance. The
 * Builder collects settings, and build() passes them to the private constructor. Nothing is
 * created until ktorfit is first read, which builds the Ktorfit wrapper and, through it,
 * ktorClient. Non-success responses are turned into HttpCodeException inside the client, so
 * callers of Ktorfit services receive that exception instead of a raw response.
 */
package jp.dorlatro.core.http

import de.jensklingenberg.ktorfit.Ktorfit
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import jp.dorlatro.core.http.exception.HttpCodeException
import jp.dorlatro.core.http.provider.DefaultHeaderProvider
import jp.dorlatro.core.http.provider.HeaderProvider
import jp.dorlatro.core.http.plugins.CommonHeaderPlugin
import jp.dorlatro.core.http.plugins.TokenPlugin
import jp.dorlatro.core.logging.Logger
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * KtorfitFactory creates a Ktorfit instance with common configuration
 * like base URL, JSON settings, logging, etc.
 *
 * Example:
 * val ktorfit = KtorfitFactory.Builder()
 *     .setBaseUrl("https://api.github.com/")
 *     .setLogging(true)
 *     .setConnectTimeoutMillis(5_000)
 *     .setSocketTimeoutMillis(5_000)
 *     .setLenient(true)
 *     .build()
 *     .ktorfit
 */
@OptIn(ExperimentalSerializationApi::class)
class KtorfitFactory private constructor(
    private val baseUrl: String,
    private val connectTimeoutMillis: Long,
    private val socketTimeoutMillis: Long,
    private val lenient: Boolean,
    private val auth: HeaderProvider?,
    private val tokenStorage: DefaultHeaderProvider?,
    private val logging: Boolean,
    private val baseUrlProvider: (() -> String)?
) {

    /**
     * Holds mutable settings. Each setter returns this same Builder through apply so calls chain,
     * and only baseUrl must be set.
     */
    class Builder() {
        private var baseUrl: String? = null
        /**
         * Both timeouts default to 10,000 ms (10 seconds) unless a setter overrides them.
         */
        private var connectTimeoutMillis: Long = 10_000
        private var socketTimeoutMillis: Long = 10_000
        /**
         * Lenient defaults to false, so the extra Json setting is added only after
         * setLenient(true).
         */
        private var lenient: Boolean = false
        private var auth: HeaderProvider? = null
        private var tokenStorage: DefaultHeaderProvider? = null
        /**
         * Logging defaults to false; when it is true, full request and response bodies are logged.
         */
        private var logging: Boolean = false
        private var baseUrlProvider: (() -> String)? = null

        fun setBaseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun setConnectTimeoutMillis(ms: Long) = apply { this.connectTimeoutMillis = ms }
        fun setSocketTimeoutMillis(ms: Long) = apply { this.socketTimeoutMillis = ms }
        fun setLenient(enabled: Boolean) = apply { this.lenient = enabled }
        /**
         * Auth and token storage are optional; when either stays null, its plugin is not
         * installed.
         */
        fun setAuth(value: HeaderProvider) = apply { this.auth = value }
        fun setTokenStorage(value: DefaultHeaderProvider) = apply { this.tokenStorage = value }
        fun setLogging(enabled: Boolean) = apply { this.logging = enabled }
        fun setBaseUrlProvider(value: () -> String) = apply { this.baseUrlProvider = value }

        fun build(): KtorfitFactory {
            // Fails fast with IllegalArgumentException if setBaseUrl was never called; every other
            // field keeps its default.
            val url = baseUrl ?: throw IllegalArgumentException("baseUrl must be set")
            return KtorfitFactory(
                baseUrl = url,
                connectTimeoutMillis = connectTimeoutMillis,
                socketTimeoutMillis = socketTimeoutMillis,
                lenient = lenient,
                auth = auth,
                tokenStorage = tokenStorage,
                logging = logging,
                baseUrlProvider = baseUrlProvider,
            )
        }
    }

    /**
     * Built once, on first access from createKtorfit. Kotlin's default synchronized lazy mode
     * ensures that concurrent first reads still create only one client.
     */
    private val ktorClient: HttpClient by lazy {
        createKtorClient()
    }

    /**
     * Reading this property is what triggers construction of both the Ktorfit wrapper and the
     * underlying HttpClient.
     */
    val ktorfit: Ktorfit by lazy {
        createKtorfit()
    }

    private fun createKtorClient(): HttpClient {
        return HttpClient {
            expectSuccess = false

            // Default request built on the base URL
            defaultRequest {
                url(baseUrl)
                contentType(ContentType.Application.Json)
            }

            // Timeouts
            install(HttpTimeout) {
                connectTimeoutMillis = this@KtorfitFactory.connectTimeoutMillis
                socketTimeoutMillis = this@KtorfitFactory.socketTimeoutMillis
            }

            // JSON content negotiation
            install(ContentNegotiation) {
                // A fresh Json configuration is built for each client; the lenient flag adds one
                // extra setting only when enabled.
                val json = Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                    explicitNulls = false
                    prettyPrint = true
                    if (lenient) {
                        namingStrategy = JsonNamingStrategy.SnakeCase
                    }
                }
                // Registers this Json instance as the converter for JSON request and response
                // bodies.
                json(json)
            }

            // Map non-2xx responses to HttpCodeException centrally
            HttpResponseValidator {
                // Runs for every response: 2xx statuses return early, and every other status
                // throws.
                validateResponse { response ->
                    if (response.status.isSuccess()) return@validateResponse
                    // If reading the body fails, it becomes an empty string, which then fails
                    // decoding and leaves apiBody null.
                    val raw = runCatching { response.bodyAsText() }.getOrElse { "" }
                    val apiBody = runCatching { json.decodeFromString<ApiErrorBody>(raw) }.getOrNull()
                    // Message precedence is a non-blank API message, then a non-blank status
                    // description, then a fallback such as "HTTP 503".
                    val message = apiBody?.message?.takeIf { it.isNotBlank() }
                        ?: response.status.description.takeIf { it.isNotBlank() }
                        ?: "HTTP ${response.status.value}"
                    // A missing code becomes, for example, HTTP_404 for a 404 response; a code
                    // supplied by the API is used as given.
                    val code = apiBody?.code ?: "HTTP_${response.status.value}"
                    // Thrown from the validator, this exception propagates out of the request call
                    // to the service caller.
                    throw HttpCodeException(code, message)
                }
            }

            // Optional logging
            if (logging) {
                install(Logging) {
                    // BODY level logs headers and bodies; each line is routed to Logger.log with a
                    // "Ktor: " prefix.
                    level = LogLevel.BODY
                    logger = object : io.ktor.client.plugins.logging.Logger {
                        override fun log(message: String) {
                            Logger.log("Ktor: $message")
                        }
                    }
                }
            }

            // Optional custom auth header provider
            auth?.let {
                // Installed only when setAuth was called; the configured provider is handed to
                // TokenPlugin.
                install(TokenPlugin) {
                    provider = it
                }
            }

            // Optional header storage for common headers
            tokenStorage?.let {
                // Installed only when setTokenStorage was called; the stored provider supplies
                // headers through CommonHeaderPlugin.
                install(CommonHeaderPlugin) {
                    provider = it
                }
            }

            // Dynamic base URL override via function
            baseUrlProvider?.let {
                install(baseUrlOverride(normalizeBaseUrl(baseUrl), it))
            }
        }
    }

    /**
     * Reuses the lazily built ktorClient, so the plugins and validation above apply to every
     * Ktorfit call; the base URL also goes through normalizeBaseUrl here.
     */
    private fun createKtorfit(): Ktorfit {
        return Ktorfit.Builder()
            .httpClient(ktorClient)
            .baseUrl(normalizeBaseUrl(baseUrl))
            .build()
    }

    /**
     * Declared empty; no factory members live here.
     */
    companion object
}
