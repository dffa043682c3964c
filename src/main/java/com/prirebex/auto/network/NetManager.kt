package com.prirebex.auto.network

import com.xy.network.NetworkManager
import com.prirebex.auto.conf
import com.prirebex.auto.model.ScriptModel
import com.prirebex.auto.model.UserModel
import com.prirebex.auto.model.VersionModel
import com.prirebex.auto.utils.BaseSharePreference

/**
 * @ClassName NetManager
 */
object NetManager {
    const val TIME_OUT = 10000L
    const val DEFAULT_PAGE_NUM = 20 //加载更多条数

    /**
     * Built once, on first use. The key_app_release preference is read only at that moment, so
     * changing it later has no effect on this instance. If the key is absent, it defaults to true
     * and the release host is used; false takes conf.BaseUrl.
     */
    val apiService: Api by lazy {
        val baseUrl = if (BaseSharePreference.getSpObject()
                .getBoolean("key_app_release", true)
        )
            "https://api.app.example" else conf.BaseUrl
        // Both interceptors are attached to every service call. HeadInterceptor adds the
        // Authorization header to each request.
        NetworkManager
            .buildWithBaseUrl(baseUrl)
            .setEnableProxy(true)  //代理
            .addInterceptor(HeadInterceptor())                             //公共参数
            .addInterceptor(ResponseInterceptor())
            .createService(Api::class.java)        //服务创建
    }

    /**
     * 注册
     */
    suspend fun registerHttp(
        mobile: String,
        password: String,
        code: String
    ): MBResponse<Void> = apiService.register(mobile, password, password, code)

    /**
     * 账号登录
     */
    suspend fun accountLogin(hashMap: HashMap<String, String>): MBResponse<UserModel> =
        apiService.accountLogin(hashMap)

    /**
     * 短信登录
     */
    suspend fun smsLogin(hashMap: HashMap<String, String>): MBResponse<UserModel> =
        apiService.smsLogin(hashMap)


    /**
     * 发送短信
     */
    suspend fun smsSend(phoneStr: String): MBResponse<Void> = apiService.smsSend(phoneStr)

    /**
     * 一键登录
     */
    suspend fun quickLogin(hashMap: HashMap<String, String>): MBResponse<UserModel> =
        apiService.quickLogin(hashMap)

    /**
     * 重置密码
     */
    suspend fun resetPwd(hashMap: HashMap<String, String>): MBResponse<String> =
        apiService.resetPwd(hashMap)

    /**
     * 版本更新
     */
    suspend fun appVersion(): MBResponse<VersionModel> =
        apiService.appVersion("1")


    /**
     * 获取网页文件
     */
    suspend fun webFile(url: String): MBResponse<String> {
        return apiService.webFile(url)
    }

    /**
     * 根据脚本名称获取脚本文件
     */
    suspend fun postScript(module: String):MBResponse<ScriptModel> {
        return apiService.postScript(module)
    }
}
