/*
 * Writes messages at debug level through a shared logger, first appending any extra arguments to
 * the text.
 */
package jp.dorlatro.core.logging

import co.touchlab.kermit.Severity
import co.touchlab.kermit.Logger as KermitLogger

object Logger {
    fun log(message: String, vararg args: Any?) {
        // Only emit when the configured minimum severity allows debug output
        if (KermitLogger.config.minSeverity <= Severity.Debug) {
            KermitLogger.log(Severity.Debug, KermitLogger.tag, null, formatMessage(message, args))
        }
    }

    /**
     * With no arguments the message passes unchanged; otherwise ("x", 1, null) gives "x 1, null".
     */
    private fun formatMessage(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else "$message ${args.joinToString(", ")}"
}
