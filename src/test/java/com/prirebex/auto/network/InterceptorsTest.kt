/*
 * Runs the network client against a local test server to check its interceptors. A token set on
 * Api goes out as a bearer Authorization header, and response bodies reach callers unchanged.
 * Under the Globals log tag, short responses are logged, while passwords and tokens in both
 * requests and responses are masked.
 */
package com.prirebex.auto.network

import com.prirebex.auto.TestServer
import com.prirebex.auto.api.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    @Test
    fun sendsBearerTokenLogsShortBodiesAndPassesResponsesOn() {
        // 1200 characters. The server returns this body only when the posted mobile field is "1",
        // so the second call gets a body long enough for the logger to skip it.
        val long = "x".repeat(1200)
        TestServer.start { TestServer.envelope(200, if (TestServer.form(it)["mobile"] == "1") long else "发送成功") }.use { server ->
            Api.token = "tok1"
            val reply = runBlocking { NetManager.smsSend("13800138000") }
            assertEquals("发送成功", reply.message)
            assertEquals("Bearer tok1", server.takeRequest().getHeader("Authorization"))
            // A lambda, so the count of response lines under the Globals tag can be read again
            // after the second call.
            val logged = { ShadowLog.getLogsForTag("Globals").count { it.msg.contains("收到响应") } }
            assertEquals(1, logged())
            // a long body is not logged, yet reaches the caller whole
            assertEquals(long, runBlocking { NetManager.smsSend("1") }.message)
            assertEquals(1, logged())
        }
    }

    @Test
    fun logMasksPasswordsAndTheToken() {
        TestServer.start { TestServer.envelope(200, "ok", "{\"authorization\":\"tok2\"}") }.use {
            Api.token = "tok1"
            // The login posts a password, and tok2 comes back in the response data, so both the
            // request side and the response side of the masking are exercised.
            runBlocking { NetManager.accountLogin(hashMapOf("mobile" to "13800138000", "password" to "secret1")) }
            val log = ShadowLog.getLogsForTag("Globals").joinToString { it.msg }
            assertTrue(log.contains("password=***"))
            assertTrue(log.contains("Authorization: ***"))
            // Each secret is also the assertion message, so a failure names the value that
            // appeared in the log.
            listOf("secret1", "tok1", "tok2").forEach { assertFalse(it, log.contains(it)) }
        }
    }
}
