/*
 * Writes messages at debug level through a shared logger, first appending any extra arguments to
 * the text.
 */
package jp.dorlatro.core.logging

import b.a.a.h
import b.a.a.n

object Logger {
    fun log(message: String, vararg args: Any?) {
        val logger = h.a
        val tag = logger.b()
        // Only emit when the configured minimum severity allows debug output
        if (logger.a().a() <= n.Debug) {
            logger.a(n.Debug, tag, null, formatMessage(message, args))
        }
    }

    /**
     * With no arguments the message passes unchanged; otherwise ("x", 1, null) gives "x 1, null".
     */
    private fun formatMessage(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else "$message ${args.joinToString(", ")}"
}
