/*
 * One short example that calls the library as an app would, against the stand-in in stubs/: the
 * HTTP client with token refresh, common headers and logging; the update check and download; and
 * Sentry reporting through ReporterHub. Settings are system properties: stub.port and update.key,
 * the same values the stand-in was started with.
 */
package jp.dorlatro.core.example

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.sentry.kotlin.multiplatform.Sentry
import jp.dorlatro.core.appupdate.AppUpdateState
import jp.dorlatro.core.appupdate.installer.AppUpdateConfig
import jp.dorlatro.core.appupdate.installer.AppUpdateInstaller
import jp.dorlatro.core.appupdate.installer.MsiUpdateInstaller
import jp.dorlatro.core.http.KtorfitFactory
import jp.dorlatro.core.http.exception.HttpCodeException
import jp.dorlatro.core.http.provider.DefaultHeaderProvider
import jp.dorlatro.core.http.provider.HeaderProvider
import jp.dorlatro.core.http.response.DefaultApiResponse
import jp.dorlatro.core.logging.LogLevel
import jp.dorlatro.core.reporting.ReporterHub
import jp.dorlatro.core.reporting.sentry.Platform
import jp.dorlatro.core.reporting.sentry.init
import kotlin.system.exitProcess
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

fun main() {
    // Both properties are required; error throws IllegalStateException with the hint before any
    // request is made.
    val port = System.getProperty("stub.port") ?: error("set -Dstub.port=<the stand-in's port>")
    val key = System.getProperty("update.key") ?: error("set -Dupdate.key=<the stand-in's update key>")
    val base = "http://127.0.0.1:$port"
    // callApi and then update run in order inside one blocking coroutine. report runs afterwards
    // outside it, because it makes no suspending calls.
    runBlocking {
        callApi(base)
        update(base, key)
    }
    report(base)
    // The update client's connection threads would keep the JVM alive for a minute.
    exitProcess(0)
}

private suspend fun callApi(base: String) {
    // The auth getter reads token on every call, so once loadHeaders sets it to "refreshed", a
    // resent request carries the new value.
    var token = "expired"
    val http = KtorfitFactory.Builder()
        .setBaseUrl("$base/app/")
        .setAuth(object : HeaderProvider {
            override val headers get() = listOf("Authorization" to "Bearer $token")
            override suspend fun loadHeaders(): List<Pair<String, String>> {
                token = "refreshed"
                return headers
            }
        })
        .setTokenStorage(object : DefaultHeaderProvider {
            override val headers = listOf("X-Client" to "example")
        })
        .setLogging(true)
        .build()
        .ktorfit
        .httpClient
    // If the server answers 401 to the expired token, the client reloads headers through
    // loadHeaders and resends once; the envelope's data is decoded as a plain JsonObject.
    println("profile: ${http.get("profile").body<DefaultApiResponse<JsonObject>>()}")
    try {
        // A non-2xx answer surfaces as HttpCodeException, and its code and message are printed
        // instead of ending the program.
        http.get("error")
    } catch (e: HttpCodeException) {
        println("error: code=${e.code} message=${e.message}")
    }
}

/**
 * coroutineScope gives the installer a scope whose child coroutines must finish before update
 * returns.
 */
private suspend fun update(base: String, key: String) = coroutineScope {
    // The current version code is 1, so any feed offering a higher code is reported as Available.
    val installer = AppUpdateInstaller(AppUpdateConfig("$base/update/feed", key, 1), MsiUpdateInstaller(), this)
    // onEach prints only while something collects; each first call below collects from the current
    // state and prints until its predicate matches.
    val states = installer.state.onEach { println("update: $it") }
    println("update: ${installer.state.value}")
    installer.checkForUpdate()
    // Waits for the first state after Checking, which is the outcome of the check.
    val offered = states.first { it !is AppUpdateState.Checking }
    if (offered is AppUpdateState.Available) {
        installer.startUpdate(offered.info)
        // Waits until the update ends in Failed or InstallerLaunched; without this the scope could
        // return while the download still runs.
        states.first { it is AppUpdateState.Failed || it is AppUpdateState.InstallerLaunched }
    }
}

private fun report(base: String) {
    val dsn = base.replace("://", "://examplekey@") + "/1"
    // init returns whether Sentry was set up; after it succeeds, ReporterHub calls reach Sentry.
    println("sentry init: ${init(Platform.WINDOWS_POS, dsn = dsn)}")
    ReporterHub.reportException(IllegalStateException("Example failure"), mapOf("stage" to "example"))
    ReporterHub.reportMessage("Example message", LogLevel.INFO, emptyMap())
    // close sends events still queued before exitProcess ends the JVM.
    Sentry.close()
}
