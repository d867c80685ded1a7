package jp.dorlatro.core.appupdate.installer

import kotlinx.serialization.Serializable

/**
 * The decrypted `info` string is a JSON object of **this** shape.
 */
@Serializable
data class AppUpdatePayload(
    val apkUrl: String,
    val apkName: String? = null,
    val apkVersionCode: Int,
    val apkVersionName: String? = null,
    val apkSize: String? = null,
    val apkDescription: String? = null,
)
