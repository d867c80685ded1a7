/*
 * Severity levels passed to logMessage, declared from least to most severe.
 */
package jp.dorlatro.core.logging

enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL
}
