/*
 * Builds a client plugin that, for every request, calls the resolver for the alternative base URL.
 * When the request URL starts with the default base, it replaces that prefix with the alternative
 * one, and other requests go out unchanged.
 */
package jp.dorlatro.core.http

import io.ktor.http.N
import kotlinx.d.e.c
import kotlinx.d.e.f
import kotlinx.d.e.r

/**
 * 共通の JSON 設定
 */
internal val plugin: c = r.a { configure() }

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
    io.ktor.client.d.a.f.a("BaseUrlOverride") {
        install(defaultBaseUrl, resolveLargeBaseUrl, this)
    }

private fun f.configure() {
    this.d(true)
    this.c(true)
    this.b(false)
}

private fun install(defaultBaseUrl: String, resolveLargeBaseUrl: () -> String, client: io.ktor.client.d.a.c<Unit>) {
    client.a { context, _ ->
        val url = context.b().p()
        val rewritten = rewriteUrl(url, defaultBaseUrl, resolveLargeBaseUrl()) ?: return@a
        context.b().o().f()
        N.a(context.b(), rewritten)
    }
}
