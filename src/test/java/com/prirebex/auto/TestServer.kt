package com.prirebex.auto

import android.os.Looper
import com.prirebex.auto.utils.BaseSharePreference
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The tests' API server. NetManager.apiService is built once, so every start takes one port. */
object TestServer {
    private val loopback = InetAddress.getByName("127.0.0.1")

    // a port given to MockWebServer is bound with SO_REUSEADDR: a later start can bind it again
    private val port = ServerSocket(0, 1, loopback).use { it.localPort }

    fun start(answer: (RecordedRequest) -> MockResponse): MockWebServer {
        BaseSharePreference.mInstance = null
        BaseSharePreference.getSpObject().putBoolean("key_app_release", false)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(loopback, port)
        conf.BaseUrl = server.url("/").toString()
        return server
    }

    fun envelope(code: Int, message: String, data: String = "null") =
        MockResponse().setBody("""{"code":$code,"message":"$message","data":$data}""")

    fun form(request: RecordedRequest): Map<String, String> = request.body.readUtf8().split("&")
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** Idles the main looper until [done] holds (10 s at most). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }
}
