/*
 * Forwards every LogSink call to one replaceable delegate. Until setDelegate installs a real sink,
 * calls go to NoOpLogSink and are dropped.
 */
package jp.dorlatro.core.logging

object LogDispatcher : LogSink {

    /**
     * Volatile so that a sink set on one thread is seen by calls made on other threads.
     */
    @Volatile
    private var delegate: LogSink = NoOpLogSink

    fun setDelegate(sink: LogSink) {
        delegate = sink
    }

    override fun recordException(throwable: Throwable, attributes: Map<String, String>) {
        delegate.recordException(throwable, attributes)
    }

    override fun logMessage(message: String, level: LogLevel, attributes: Map<String, String>) {
        delegate.logMessage(message, level, attributes)
    }

    override fun setCustomKey(key: String?, value: String?) {
        delegate.setCustomKey(key, value)
    }

    override fun setUserValue(key: String, value: String) {
        delegate.setUserValue(key, value)
    }
}
