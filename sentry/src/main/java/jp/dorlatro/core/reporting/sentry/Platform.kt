/*
 * Platform keys select DSNs in DsnRegistry and become the "platform" tag.
 */
package jp.dorlatro.core.reporting.sentry

enum class Platform(val key: String) {
    ANDROID_APP("androidApp"),
    ANDROID_KIOSK("androidKiosk"),
    IOS("ios"),
    WINDOWS_POS("windowsPOS")
}
