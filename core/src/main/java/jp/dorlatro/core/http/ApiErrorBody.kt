/*
 * Holds the optional message and code decoded from an error response body.
 */
package jp.dorlatro.core.http

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val message: String? = null,
    val code: String? = null,
)
