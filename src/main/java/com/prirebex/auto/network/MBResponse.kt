package com.prirebex.auto.network

/**
 * The server's envelope: code 200 is success, anything else is a refusal with its message.
 */
class MBResponse<T> {
    var code: Int = 0
    var message: String? = null
    var data: T? = null
}
