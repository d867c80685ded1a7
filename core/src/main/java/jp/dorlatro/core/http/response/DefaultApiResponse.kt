/*
 * Generic serializable response envelope: success flag plus nullable code, payload and message.
 */
package jp.dorlatro.core.http.response

import kotlinx.serialization.Serializable

@Serializable
data class DefaultApiResponse<T>(
    val success: Boolean,
    val code: String?,
    val data: T?,
    val message: String?
) {
}
