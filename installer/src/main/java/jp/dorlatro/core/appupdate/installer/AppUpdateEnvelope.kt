package jp.dorlatro.core.appupdate.installer

import kotlinx.serialization.Serializable

/**
 * Wire shape of the update feed: `{"info": "<base64>"}`, where `info` is the encrypted payload.
 */
@Serializable
internal data class AppUpdateEnvelope(
    val info: String,
)
