/*
 * Checks how log calls land in java.util.logging. LogHelper picks the level from its numeric type,
 * and Logger.DEFAULT writes to the logger named after OkHttpClient. recording attaches a capturing
 * handler to one named logger for the length of a block.
 */
package com.prirebex.auto.network.network.log

import java.util.logging.Handler
import java.util.logging.Level as JulLevel
import java.util.logging.LogRecord
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class LogTest {
    /**
     * Collects the level and message of each record published to the named logger while block
     * runs. The handler is removed in finally, so other tests are not recorded even when block
     * throws.
     */
    private fun recording(name: String, block: () -> Unit): List<Pair<JulLevel, String>> {
        val records = mutableListOf<Pair<JulLevel, String>>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                records += record.level to record.message
            }
            override fun flush() {}
            override fun close() {}
        }
        val logger = java.util.logging.Logger.getLogger(name)
        logger.addHandler(handler)
        try {
            block()
        } finally {
            logger.removeHandler(handler)
        }
        return records
    }

    @Test
    fun logHelperLogsType4AsInfoAndTheRestAsWarnings() {
        val records = recording("tag") {
            LogHelper.log(4, "tag", "info")
            LogHelper.log(5, "tag", "warn")
        }
        assertEquals(listOf(JulLevel.INFO to "info", JulLevel.WARNING to "warn"), records)
    }

    @Test
    fun defaultLoggerGoesToOkHttpsPlatformLog() {
        // The tag passed is "ignored"; the record is expected under the OkHttpClient class name
        // instead.
        val records = recording(OkHttpClient::class.java.name) { Logger.DEFAULT.log(4, "ignored", "sent") }
        assertEquals(listOf(JulLevel.INFO to "sent"), records)
    }
}
