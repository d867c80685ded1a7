package jp.dorlatro.core.appupdate.installer

import jp.dorlatro.core.appupdate.AppUpdateInfo
import kotlinx.serialization.json.Json

internal object AppUpdateJson {
    /**
     * Shared JSON instance for the self-update module.
     */
    val json: Json = Json {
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
    fun toAppUpdate(payload: AppUpdatePayload, fallbackName: String): AppUpdateInfo {
        return AppUpdateInfo(
            artifactUrl = payload.apkUrl,
            artifactName = payload.apkName?.takeIf { it.isNotBlank() } ?: fallbackName,
            versionCode = payload.apkVersionCode,
            versionName = payload.apkVersionName?.takeIf { it.isNotBlank() } ?: payload.apkVersionCode.toString(),
            sizeText = payload.apkSize.orEmpty(),
            description = payload.apkDescription.orEmpty(),
        )
    }
}
