/*
 * Creates Ktor clients on the OkHttp engine for update downloads, with redirects off and a request
 * timeout.
 */
package jp.dorlatro.core.appupdate.installer

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig

object UpdateHttpClient {
  /** Returns a new client for update downloads. */
  fun getHttpClient(): HttpClient = createHttpClient()

  private fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    configureClient(this)
  }

  private fun configureClient(config: HttpClientConfig<*>) {
    // 3xx responses come back as they are instead of being followed.
    config.followRedirects = false
    config.install(HttpTimeout) {
      configureTimeouts(this)
    }
  }

  private fun configureTimeouts(config: HttpTimeoutConfig) {
    // Caps each whole request at 30 seconds.
    config.requestTimeoutMillis = 30_000
  }
}
