/*
 * Maps each reporting Level to the SentryLevel of the same name, so WARNING becomes
 * SentryLevel.WARNING. Because the when is exhaustive, adding a new Level breaks compilation until
 * it is mapped here.
 */
package jp.dorlatro.core.reporting.sentry

import io.sentry.kotlin.multiplatform.SentryLevel
import jp.dorlatro.core.logging.LogLevel as Level

fun Level.toSentryLevel(): SentryLevel = mapLevel(this)

private fun mapLevel(level: Level): SentryLevel = when (level) {
    Level.DEBUG -> SentryLevel.DEBUG
    Level.INFO -> SentryLevel.INFO
    Level.WARNING -> SentryLevel.WARNING
    Level.ERROR -> SentryLevel.ERROR
    Level.FATAL -> SentryLevel.FATAL
}
