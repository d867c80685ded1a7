/*
 * Ktor client plugin that copies a DefaultHeaderProvider's headers onto every outgoing request.
 * The companion builds the plugin from a configuration block. On install it registers a hook that
 * reads provider.headers again for each request, so the list may change between calls.
 */
package jp.dorlatro.core.http.plugins

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.util.AttributeKey
import jp.dorlatro.core.http.provider.DefaultHeaderProvider

/**
 * 共通ヘッダ付与プラグイン
 *
 * 指定された DefaultHeaderProvider から取得したヘッダーを
 * すべての HTTP リクエストに追加する。
 */
internal class CommonHeaderPlugin private constructor(val provider: DefaultHeaderProvider) {

    /**
     * Read once when the plugin is built; later edits have no effect.
     */
    internal class CommonHeaderConfig {
        /**
         * 共通ヘッダー提供元。
         * 必ず設定する必要があります。
         */
        var provider: DefaultHeaderProvider? = null
    }

    internal companion object : HttpClientPlugin<CommonHeaderConfig, CommonHeaderPlugin> {
        override val key: AttributeKey<CommonHeaderPlugin> = AttributeKey("CommonHeaderPlugin")

        override fun install(plugin: CommonHeaderPlugin, scope: HttpClient) {
            scope.requestPipeline.intercept(HttpRequestPipeline.State) {
                plugin.provider.headers.forEach { header ->
                    context.headers.set(
                        header.first,
                        header.second
                    )
                }
            }
        }

        override fun prepare(block: CommonHeaderConfig.() -> Unit): CommonHeaderPlugin {
            // Without a provider, requireNotNull throws IllegalArgumentException at install time.
            return CommonHeaderPlugin(
                requireNotNull(
                    CommonHeaderConfig().apply(block).provider
                ) { "DefaultHeaderProvider must be set" }
            )
        }
    }
}
