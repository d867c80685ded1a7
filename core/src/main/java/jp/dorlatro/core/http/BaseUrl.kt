/*
 * Builds a client plugin that, for every request, calls the resolver for the alternative base URL.
 * When the request URL starts with the default base, it replaces that prefix with the alternative
 * one, and other requests go out unchanged.
 */
package jp.dorlatro.core.http

import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.takeFrom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * 共通の JSON 設定
 */
internal val json: Json = Json { configure() }

private fun addTrailingSlash(url: String): String {
    return if (url.endsWith("/")) url else "$url/"
}

internal fun normalizeBaseUrl(url: String): String = addTrailingSlash(url)

/**
 * defaultBaseUrl で始まる URL の先頭を largeBaseUrl に置き換える。
 * 置き換えない場合は null を返す。
 */
internal fun rewriteUrl(url: String, defaultBaseUrl: String, largeBaseUrl: String): String? {
    val normalizedLarge = addTrailingSlash(largeBaseUrl)
    // Only the alternative base gets a trailing slash, so defaultBaseUrl must arrive normalized;
    // e.g. default "api/" and large "big" give "big/", turning "api/items" into "big/items".
    if (normalizedLarge == defaultBaseUrl) return null
    if (!url.startsWith(defaultBaseUrl)) return null
    val path = url.removePrefix(defaultBaseUrl)
    return "$normalizedLarge$path"
}

internal fun baseUrlOverride(defaultBaseUrl: String, resolveLargeBaseUrl: () -> String) =
    createClientPlugin("BaseUrlOverride") {
        install(defaultBaseUrl, resolveLargeBaseUrl, this)
    }

private fun JsonBuilder.configure() {
    this.isLenient = true
    this.ignoreUnknownKeys = true
    this.explicitNulls = false
}

private fun install(defaultBaseUrl: String, resolveLargeBaseUrl: () -> String, client: ClientPluginBuilder<Unit>) {
    client.onRequest { request, _ ->
        val url = request.url.buildString()
        val rewritten = rewriteUrl(url, defaultBaseUrl, resolveLargeBaseUrl()) ?: return@onRequest
        request.url.parameters.clear()
        request.url.takeFrom(rewritten)
    }
}
