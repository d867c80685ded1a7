/*
 * Implements LogSink with methods that do nothing. It is the dispatcher's default delegate, so
 * logging calls made before setup are silently discarded.
 */
package jp.dorlatro.core.logging

object NoOpLogSink : LogSink {

    override fun recordException(throwable: Throwable, attributes: Map<String, String>) {
        // no-op
    }

    override fun logMessage(message: String, level: LogLevel, attributes: Map<String, String>) {
        // no-op
    }

    override fun setCustomKey(key: String?, value: String?) {
        // no-op
    }

    override fun setUserValue(key: String, value: String) {
        // no-op
    }
}
