package jp.dorlatro.core.appupdate.installer

/**
 * Everything the self-update module needs from the integrator.
 */
data class AppUpdateConfig(
    /** URL of the feed (the `{"info": "<base64>"}` envelope). */
    val feedUrl: String,
    /** The AES key as **32 hex characters** (16 bytes) — both the AES key and the CBC IV. */
    val aesKeyHex: String,
    /** The versionCode currently installed. */
    val currentVersionCode: Int,
    /** Kill switch. When `false`, [isUsable] is `false` regardless of [feedUrl]. */
    val enabled: Boolean = true,
) {
    /** True iff an update check can actually run. */
    val isUsable: Boolean
        get() = enabled && feedUrl.isNotBlank() && aesKeyHex.isNotBlank()
}
