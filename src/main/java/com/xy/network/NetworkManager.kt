/*
 * Logs when the default network becomes available or is lost, and builds Retrofit services against
 * a base URL. A Builder collects interceptors on one OkHttpClient.Builder along with a proxy
 * choice. createService applies that choice, builds the client and returns a service whose bodies
 * fastjson converts.
 */
package com.xy.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory
import com.prirebex.auto.network.Globals
import java.net.Proxy
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Watches the network for the app and builds its Retrofit services.
 */
object NetworkManager {
    fun initNetWatch(app: Application) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // registerDefaultNetworkCallback needs API 24 and the network-state permission; these
        // callbacks only log.
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Globals.log("NetworkManager", "network available")
            }

            override fun onLost(network: Network) {
                Globals.log("NetworkManager", "network lost")
            }
        })
    }

    fun buildWithBaseUrl(baseUrl: String) = Builder(baseUrl)

    class Builder(private val baseUrl: String) {
        private val client = OkHttpClient.Builder()
        private var enableProxy = false

        /** Without it, requests go straight to the host and ignore the system proxy. */
        fun setEnableProxy(enable: Boolean) = apply { enableProxy = enable }

        fun addInterceptor(interceptor: Interceptor) = apply { client.addInterceptor(interceptor) }

        fun <T> createService(service: Class<T>): T {
            // The builder is shared, so once NO_PROXY is set it stays, even if
            // setEnableProxy(true) comes before a later createService.
            if (!enableProxy) client.proxy(Proxy.NO_PROXY)
            // Each call builds a new client and a new Retrofit from the builder's current
            // settings.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(Retrofit2ConverterFactory())
                .build()
                .create(service)
        }
    }
}
