/*
 * Ktor client plugin that adds a HeaderProvider's headers to every request. On install it wraps
 * the send step, and only a 401 response triggers loadHeaders and one resend.
 */
package jp.dorlatro.core.http.plugins

import io.ktor.client.a_2
import io.ktor.client.d.C
import io.ktor.client.d.o
import io.ktor.client.d.p
import io.ktor.http.y
import jp.dorlatro.core.http.provider.HeaderProvider
import kotlin.reflect.typeOf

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

    internal companion object : o<TokenConfig, TokenPlugin> {
        /**
         * A typeOf failure leaves the type info null instead of failing companion initialization.
         */
        private val key: io.ktor.util.a<TokenPlugin> = io.ktor.util.a(
            "TokenPlugin",
            io.ktor.util.f.a(
                TokenPlugin::class,
                try {
                    typeOf<TokenPlugin>()
                } catch (e: Throwable) {
                    null
                }
            )
        )

        override fun a(): io.ktor.util.a<TokenPlugin> = key

        override fun a(plugin: TokenPlugin, scope: a_2) {
            p.b(scope, C.a).a { context ->
                plugin.provider.headers.forEach { header ->
                    context.a().b(
                        header.first,
                        header.second
                    )
                }
                // Sends with the current headers, keeping the context for a retry.
                val firstCall = this.a(context)
                if (firstCall.e().d() != y.a.v()) return@a firstCall
                val refreshed = plugin.provider.loadHeaders()
                // An empty reload means nothing new to try, so the 401 response is returned
                // without resending.
                if (refreshed.isEmpty()) return@a firstCall
                refreshed.forEach { header ->
                    context.a().b(
                        header.first,
                        header.second
                    )
                }
                // Second send after applying the refreshed headers; its response is returned
                // whatever its status, so a repeated 401 cannot loop.
                this.a(context)
            }
        }

        override fun b(block: TokenConfig.() -> Unit): TokenPlugin {
            // Without a provider, requireNotNull throws IllegalArgumentException at install time.
            return TokenPlugin(
                requireNotNull(
                    TokenConfig().apply(block).provider
                ) { "IAuthHeaderProvider must be set" }
            )
        }
    }
}
