/*
 * Declares the Retrofit endpoints for password, SMS and one-tap login, SMS sending, registration,
 * password reset, version checks and script lookup. Each of these is a form-encoded POST whose
 * reply is wrapped in MBResponse. The suspend methods must be called from a coroutine. webVersion
 * and getZipFile instead return a Call<ResponseBody>, which the caller must execute or enqueue
 * itself. Methods taking @Url request the address passed in, resolved against the base URL when it
 * is relative.
 */
package com.prirebex.auto.network

import com.prirebex.auto.model.ScriptModel
import com.prirebex.auto.model.UserModel
import com.prirebex.auto.model.VersionModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * @ClassName Api
 * @Description  接口定义
 */
interface Api {
    /**
     * 账号登录
     */
    @FormUrlEncoded
    @POST("/api/v1/login/pwd")
    suspend fun accountLogin(@FieldMap hashMap: HashMap<String, String>): MBResponse<UserModel>

    /**
     * 短信登录
     */
    @FormUrlEncoded
    @POST("/api/v1/login/sms")
    suspend fun smsLogin(@FieldMap hashMap: HashMap<String, String>): MBResponse<UserModel>

    /**
     *短信发送
     */
    @FormUrlEncoded
    @POST("/api/v1/sms")
    suspend fun smsSend(@Field("mobile") mobile: String): MBResponse<Void>


    /**
     * 一键登录
     */
    @FormUrlEncoded
    @POST("/api/v1/login/aliyun")
    suspend fun quickLogin(@FieldMap hashMap: HashMap<String, String>): MBResponse<UserModel>

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("/api/v1/register/app")
    suspend fun register(@Field("mobile") mobile: String, @Field("password") password: String, @Field("password_confirmation") password_confirmation: String, @Field("code") code: String): MBResponse<Void>

    /**
     * 重置密码
     */
    @FormUrlEncoded
    @POST("/api/v1/password/reset")
    suspend fun resetPwd(@FieldMap hashMap: HashMap<String, String>): MBResponse<String>

    /**
     * 版本升级
     */
    @FormUrlEncoded
    @POST("/api/v1/version")
    suspend fun appVersion(@Field("app_type") appType:String): MBResponse<VersionModel>

    /**
     * 获取网页文件
     */
    @Streaming
    @GET
    suspend fun webFile(@Url path: String): MBResponse<String>

    /**
     * Returns the raw body with no converter applied, so the caller reads it and must close it.
     */
    @GET
    fun webVersion(@Url path: String): Call<ResponseBody>

    @GET
    fun getZipFile(@Url path: String): Call<ResponseBody>


    /**
     * 获取脚本资源
     */
    @FormUrlEncoded
    @POST("/api/v1/script")
    suspend fun postScript(@Field("module") module:String): MBResponse<ScriptModel>
}
