/*
 * Initializes Sentry for one platform and hooks it into the shared ReporterHub. The default DSN is
 * looked up in DsnRegistry by the platform key, and an empty result stops init before Sentry or
 * the hub is touched. Otherwise options are applied, then a SentryReporter is registered and the
 * "platform" tag is set through the hub.
 */
package jp.dorlatro.core.reporting.sentry

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryOptions
import jp.dorlatro.core.reporting.ReporterHub

// Returns false without initializing Sentry when no DSN is available.
fun init(
    platform: Platform,
    environment: String = "release",
    release: String? = null,
    dsn: String = DsnRegistry.dsns[platform.key] ?: "",
    debug: Boolean = false,
    attachScreenshot: Boolean = false
): Boolean {
    // A whitespace-only DSN also counts as missing, so "  " returns false.
    if (dsn.isBlank()) return false

    Sentry.init { options ->
        applyOptions(dsn, environment, release, debug, attachScreenshot, options)
    }

    // The reporter is added only after Sentry.init, so its calls reach an initialized SDK.
    ReporterHub.addReporter(SentryReporter())
    ReporterHub.setTag("platform", platform.key)

    return true
}

private fun applyOptions(
    dsn: String,
    environment: String,
    release: String?,
    debug: Boolean,
    attachScreenshot: Boolean,
    options: SentryOptions
) {
    options.dsn = dsn
    options.environment = environment
    options.release = release
    options.debug = debug
    // The view hierarchy is always attached, while screenshots are attached only when the caller
    // asks for them.
    options.attachViewHierarchy = true
    options.attachScreenshot = attachScreenshot
    options.attachStackTrace = true
    options.enableAutoSessionTracking = true
}
