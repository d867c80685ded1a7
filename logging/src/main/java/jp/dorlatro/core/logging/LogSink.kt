/*
 * Contract for logging backends, implemented by LogDispatcher and NoOpLogSink. Only setCustomKey
 * accepts null arguments.
 */
package jp.dorlatro.core.logging

interface LogSink {
    fun recordException(throwable: Throwable, attributes: Map<String, String>)
    fun logMessage(message: String, level: LogLevel, attributes: Map<String, String>)
    fun setCustomKey(key: String?, value: String?)
    fun setUserValue(key: String, value: String)
}
