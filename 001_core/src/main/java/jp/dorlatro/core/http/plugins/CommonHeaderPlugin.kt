/*
 * Ktor client plugin that copies a DefaultHeaderProvider's headers onto every outgoing request.
 * The companion builds the plugin from a configuration block. On install it registers a hook that
 * reads provider.headers again for each request, so the list may change between calls.
 */
package jp.dorlatro.core.http.plugins

import io.ktor.client.a_2
import io.ktor.client.d.o
import io.ktor.client.e.g
import jp.dorlatro.core.http.provider.DefaultHeaderProvider
import kotlin.reflect.typeOf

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

    internal companion object : o<CommonHeaderConfig, CommonHeaderPlugin> {
        /**
         * A typeOf failure leaves the type info null instead of failing companion initialization.
         */
        private val key: io.ktor.util.a<CommonHeaderPlugin> = io.ktor.util.a(
            "CommonHeaderPlugin",
            io.ktor.util.f.a(
                CommonHeaderPlugin::class,
                try {
                    typeOf<CommonHeaderPlugin>()
                } catch (e: Throwable) {
                    null
                }
            )
        )

        override fun a(): io.ktor.util.a<CommonHeaderPlugin> = key

        override fun a(plugin: CommonHeaderPlugin, scope: a_2) {
            scope.b().a(g.a.b()) {
                plugin.provider.headers.forEach { header ->
                    this.d().a().b(
                        header.first,
                        header.second
                    )
                }
            }
        }

        override fun b(block: CommonHeaderConfig.() -> Unit): CommonHeaderPlugin {
            // Without a provider, requireNotNull throws IllegalArgumentException at install time.
            return CommonHeaderPlugin(
                requireNotNull(
                    CommonHeaderConfig().apply(block).provider
                ) { "ICommonHeaderProvider must be set" }
            )
        }
    }
}
