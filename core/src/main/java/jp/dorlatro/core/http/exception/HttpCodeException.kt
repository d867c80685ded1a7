/*
 * Open exception that carries a string error code alongside its message.
 */
package jp.dorlatro.core.http.exception

open class HttpCodeException(val code: String, message: String): Exception(message)
