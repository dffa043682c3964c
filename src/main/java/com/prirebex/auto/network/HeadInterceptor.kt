/*
 * Adds common headers to every outgoing OkHttp request. intercept builds a header map from
 * commonHead, copies each non-null entry onto a rebuilt request and passes that request down the
 * chain. The map carries an Authorization bearer value, taken from the token at the moment of each
 * request.
 */
package com.prirebex.auto.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * @ClassName HeadInterceptor
 * @Description 公共请求参数拼接&网络请求
 */
class HeadInterceptor : Interceptor {
    var deviceId: String? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val commonHeaders = commonHead()
        val builder = chain.request().newBuilder()
        //拼接请求头
        run {
            val iterator = commonHeaders.keys.iterator()
            while (true) {
                if (!iterator.hasNext()) {
                    break
                }
                val key = iterator.next()
                val value = commonHeaders.get(key)
                if (value == null) {
                    continue
                }
                // addHeader appends rather than replaces, so a request already carrying the same
                // header ends up with both values.
                builder.addHeader(key, value)
            }
        }
        return chain.proceed(builder.build())
    }

    /**
     * 公用参数
     */
    fun commonHead(): Map<String, String> = mutableMapOf<String, String>().apply {
        getSign(makeClient())
        this["Authorization"] = "Bearer ${com.prirebex.auto.api.Api.token}"
    }

    private fun makeClient(): String {
        return "Base64Coder.encodeString(client)"
    }

    private fun getSign(client: String): String {
        return "Base64Coder.encodeString(token)"
    }
}
