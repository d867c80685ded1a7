package jp.dorlatro.core.appupdate.installer

import jp.dorlatro.core.appupdate.AppUpdateInfo
import kotlinx.serialization.json.Json

/**
 * Shared JSON instance for the self-update module.
 */
internal val json: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Builds an [AppUpdateInfo] from the decrypted [payload], applying the per-field fallbacks:
 *  - `apkName`        → [fallbackName]
 *  - `apkVersionName` → `apkVersionCode.toString()`
 *  - `apkSize`        → `""`
 *  - `apkDescription` → `""`
 */
internal fun toAppUpdate(payload: AppUpdatePayload, fallbackName: String): AppUpdateInfo {
    val versionCode = payload.apkVersionCode
    return AppUpdateInfo(
        apkUrl = payload.apkUrl,
        apkName = payload.apkName?.takeIf { it.isNotBlank() } ?: fallbackName,
        apkVersionCode = versionCode,
        apkVersionName = payload.apkVersionName?.takeIf { it.isNotBlank() } ?: payload.apkVersionCode.toString(),
        apkSize = payload.apkSize.orEmpty(),
        apkDescription = payload.apkDescription.orEmpty(),
    )
}
