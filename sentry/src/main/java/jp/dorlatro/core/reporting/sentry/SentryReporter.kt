/*
 * Implements ErrorReporter by forwarding exceptions, messages, the user and tags to the Sentry
 * SDK. Every call is wrapped in runCatching, so a failing SDK call is swallowed rather than thrown
 * to the caller. Per-event tags are set in the capture's scope callback, while setTag changes the
 * shared scope for later events.
 */
package jp.dorlatro.core.reporting.sentry

import io.sentry.kotlin.multiplatform.Scope
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.protocol.User
import jp.dorlatro.core.reporting.ErrorReporter
import jp.dorlatro.core.logging.LogLevel as Level

class SentryReporter : ErrorReporter {

    override fun reportException(e: Throwable, map: Map<String, String>) {
        runCatching {
            // With an empty map the capture goes out without a scope callback.
            if (map.isEmpty()) {
                Sentry.captureException(e)
            } else {
                Sentry.captureException(e) { applyTags(map, it) }
            }
        }
    }

    override fun reportMessage(message: String, level: Level, map: Map<String, String>) {
        runCatching {
            // The level is applied even when the map is empty.
            Sentry.captureMessage(message) { applyLevelAndTags(level, map, it) }
        }
    }

    override fun setUser(adid: String?, email: String?) {
        runCatching {
            // Clears the user when neither value is given.
            Sentry.setUser(if (adid == null && email == null) null else User(id = adid, email = email))
        }
    }

    override fun setTag(key: String, value: String) {
        runCatching {
            // A tag set here stays on the scope for later events, unlike the per-capture tags in
            // applyTags.
            Sentry.configureScope { scope -> applyTag(key, value, scope) }
        }
    }

    private fun applyTag(key: String, value: String, scope: Scope) {
        scope.setTag(key, value)
    }

    private fun applyTags(map: Map<String, String>, scope: Scope) {
        map.forEach { (k, v) -> scope.setTag(k, v) }
    }

    private fun applyLevelAndTags(level: Level, map: Map<String, String>, scope: Scope) {
        scope.level = level.toSentryLevel()
        map.forEach { (k, v) -> scope.setTag(k, v) }
    }
}
