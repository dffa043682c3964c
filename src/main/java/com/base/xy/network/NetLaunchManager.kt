package com.base.xy.network

import com.prirebex.auto.network.MBResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NetLaunchManager {
    /**
     * Runs the request off the main thread and answers on it: the data of a 200 envelope to
     * onSuccess, any other code (with the server's message) or failure to onError.
     */
    fun <T> launchRequest(
        request: suspend () -> MBResponse<T>,
        onSuccess: (T?) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = withContext(Dispatchers.IO) { request() }
                if (response.code == 200) {
                    onSuccess(response.data)
                } else {
                    onError(Exception(response.message))
                }
            } catch (e: Exception) {
                onError(e)
            }
        }
    }
}
