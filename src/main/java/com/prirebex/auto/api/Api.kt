package com.prirebex.auto.api

import com.prirebex.auto.model.UserModel
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.utils.BaseSharePreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The logged-in session: the token sent as the Bearer authorization, and the password login.
 */
object Api {
    @JvmField
    var token: String? = null

    @JvmStatic
    fun getToken(): String? = token

    @JvmStatic
    fun setToken(value: String?) {
        token = value
    }

    /**
     * Posts the login on a worker thread and answers there: the user, or the server's message.
     */
    @JvmStatic
    fun Login(user: String, passwd: String, callback: (UserModel?, String?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = NetManager.accountLogin(hashMapOf("mobile" to user, "password" to passwd))
                val model = response.data
                if (response.code != 200 || model == null) {
                    callback(null, response.message ?: "登录失败")
                    return@launch
                }
                token = model.authorization
                BaseSharePreference.getSpObject().putBean("key_user", model)
                callback(model, null)
            } catch (e: Exception) {
                callback(null, e.message ?: "网络异常")
            }
        }
    }
}
