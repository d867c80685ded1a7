/*
 * Holds one Sentry DSN per platform, keyed by the same strings as Platform.key so that init's
 * default lookup finds each entry. A key missing from this map yields an empty DSN, and init then
 * returns false.
 */
package jp.dorlatro.core.reporting.sentry

// Sentry DSNs keyed by platform key.
object DsnRegistry {
    val dsns: Map<String, String> = mapOf(
        "androidApp" to "https://ANDROID_APP_PUBLIC_KEY@o0.ingest.us.sentry.io/ANDROID_APP_PROJECT_ID",
        "androidKiosk" to "https://ANDROID_KIOSK_PUBLIC_KEY@o0.ingest.us.sentry.io/ANDROID_KIOSK_PROJECT_ID",
        "ios" to "https://IOS_PUBLIC_KEY@o0.ingest.us.sentry.io/IOS_PROJECT_ID",
        "windowsPOS" to "https://WINDOWS_POS_PUBLIC_KEY@o0.ingest.us.sentry.io/WINDOWS_POS_PROJECT_ID"
    )
}
