/*
 * Contract for error reporting backends such as SentryReporter. ReporterHub hands every call on
 * to each registered reporter.
 */
package jp.dorlatro.core.reporting

import jp.dorlatro.core.logging.LogLevel as Level

interface ErrorReporter {
    fun reportException(e: Throwable, map: Map<String, String>)
    fun reportMessage(message: String, level: Level, map: Map<String, String>)
    fun setUser(adid: String?, email: String?)
    fun setTag(key: String, value: String)
}
