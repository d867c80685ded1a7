/*
 * Holds the reporters given to addReporter and hands every ErrorReporter call on to each of them.
 * With no reporter added, calls are dropped.
 */
package jp.dorlatro.core.reporting

import java.util.concurrent.CopyOnWriteArrayList
import jp.dorlatro.core.logging.LogLevel as Level

object ReporterHub : ErrorReporter {

    private val reporters = CopyOnWriteArrayList<ErrorReporter>()

    fun addReporter(reporter: ErrorReporter) {
        reporters += reporter
    }

    override fun reportException(e: Throwable, map: Map<String, String>) {
        reporters.forEach { it.reportException(e, map) }
    }

    override fun reportMessage(message: String, level: Level, map: Map<String, String>) {
        reporters.forEach { it.reportMessage(message, level, map) }
    }

    override fun setUser(adid: String?, email: String?) {
        reporters.forEach { it.setUser(adid, email) }
    }

    override fun setTag(key: String, value: String) {
        reporters.forEach { it.setTag(key, value) }
    }
}
