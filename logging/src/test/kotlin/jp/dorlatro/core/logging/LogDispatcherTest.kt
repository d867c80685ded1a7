/*
 * Tests that LogDispatcher, a shared object, drops calls while its delegate is NoOpLogSink and
 * forwards each call unchanged to the sink passed to setDelegate. The sink records the four kinds
 * of call as strings so that order and arguments can be compared in one assertion.
 */
package jp.dorlatro.core.logging

import kotlin.test.Test
import kotlin.test.assertEquals

class LogDispatcherTest {

    @Test
    fun `calls are dropped until setDelegate, then all reach the sink`() {
        val error = IllegalStateException("boom")
        // Before any delegate is set, NoOpLogSink takes every call without error.
        LogDispatcher.recordException(error, mapOf("stage" to "early"))
        LogDispatcher.logMessage("early", LogLevel.INFO, emptyMap())
        // Null key and value are accepted here without error.
        LogDispatcher.setCustomKey(null, null)
        LogDispatcher.setUserValue("id", "1")

        val calls = mutableListOf<String>()
        LogDispatcher.setDelegate(object : LogSink {
            override fun recordException(throwable: Throwable, attributes: Map<String, String>) {
                calls += "exception ${throwable.message} $attributes"
            }

            override fun logMessage(message: String, level: LogLevel, attributes: Map<String, String>) {
                calls += "message $message $level $attributes"
            }

            override fun setCustomKey(key: String?, value: String?) {
                calls += "key $key=$value"
            }

            override fun setUserValue(key: String, value: String) {
                calls += "user $key=$value"
            }
        })
        // finally restores NoOpLogSink even if a call throws, so this sink is not left installed
        // for other tests of the shared object.
        try {
            LogDispatcher.recordException(error, mapOf("stage" to "late"))
            LogDispatcher.logMessage("hello", LogLevel.WARNING, mapOf("a" to "b"))
            LogDispatcher.setCustomKey("k", null)
            LogDispatcher.setUserValue("id", "2")
        } finally {
            LogDispatcher.setDelegate(NoOpLogSink)
        }

        // Only the four calls made after setDelegate appear, in order; the earlier ones were not
        // buffered, and the null value arrives as null.
        assertEquals(
            listOf(
                "exception boom {stage=late}",
                "message hello WARNING {a=b}",
                "key k=null",
                "user id=2",
            ),
            calls,
        )
    }
}
