/*
 * Ktor client plugin that adds a HeaderProvider's headers to every request. On install it wraps
 * the send step, and only a 401 response triggers loadHeaders and one resend.
 */
package jp.dorlatro.core.http.plugins

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey
import jp.dorlatro.core.http.provider.HeaderProvider

/**
 * トークン付与プラグイン
 *
 * 指定された HeaderProvider から取得したヘッダーを
 * すべての HTTP リクエストに追加する。
 * 401 が返った場合はヘッダーを再取得し、取得できればリクエストを再送する。
 */
internal class TokenPlugin private constructor(val provider: HeaderProvider) {

    internal class TokenConfig {
        /**
         * 認証ヘッダー提供元。
         * 必ず設定する必要があります。
         */
        var provider: HeaderProvider? = null
    }

    internal companion object : HttpClientPlugin<TokenConfig, TokenPlugin> {
        override val key: AttributeKey<TokenPlugin> = AttributeKey("TokenPlugin")

        override fun install(plugin: TokenPlugin, scope: HttpClient) {
            scope.plugin(HttpSend).intercept { context ->
                plugin.provider.headers.forEach { header ->
                    context.headers.set(
                        header.first,
                        header.second
                    )
                }
                // Sends with the current headers, keeping the context for a retry.
                val firstCall = execute(context)
                if (firstCall.response.status != HttpStatusCode.Unauthorized) return@intercept firstCall
                val refreshed = plugin.provider.loadHeaders()
                // An empty reload means nothing new to try, so the 401 response is returned
                // without resending.
                if (refreshed.isEmpty()) return@intercept firstCall
                refreshed.forEach { header ->
                    context.headers.set(
                        header.first,
                        header.second
                    )
                }
                // Second send after applying the refreshed headers; its response is returned
                // whatever its status, so a repeated 401 cannot loop.
                execute(context)
            }
        }

        override fun prepare(block: TokenConfig.() -> Unit): TokenPlugin {
            // Without a provider, requireNotNull throws IllegalArgumentException at install time.
            return TokenPlugin(
                requireNotNull(
                    TokenConfig().apply(block).provider
                ) { "HeaderProvider must be set" }
            )
        }
    }
}
