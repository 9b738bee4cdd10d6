/*
 * Declares the backend's HTTP endpoints for Retrofit. Each method returns an unstarted Call that
 * the suspend helpers in Net.kt await, and the request bodies are built with toJsonBody.
 */
package com.lorsalin.video.net

import appmodel.UserInfo
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import model.Barrage
import model.InviteInfo
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's backend (BuildConfig.API_BASE_URL). Calls typed [ApiResult] answer with the envelope
 * the screens read; the others answer with a plain body (an HTTP error status means failure), and
 * remoteTask/getAmountList with the `{"result": …}` object their callers parse by hand.
 */
interface ApiService {
    /**
     * Query values are added to the URL as text, so ecpm travels as a String.
     */
    @GET("reward/max")
    fun getMaxReward(@Query("taskCode") taskCode: String, @Query("adId") adId: String, @Query("ecpm") ecpm: String): Call<ApiResult<MaxAppReward>>

    @POST("reward/receive")
    fun receiveReward(@Body body: RequestBody): Call<ApiResult<AppReward>>

    @POST("reward/coin")
    fun coinReward(@Body body: RequestBody): Call<ApiResult<CoinReward>>

    @POST("invite/bind")
    fun bindInviteCode(@Body body: RequestBody): Call<ApiResult<Any>>

    @GET("invite/info")
    fun getInviteInfo(): Call<ApiResult<InviteInfo>>

    /**
     * The body is a bare JSON number rather than an envelope.
     */
    @POST("invite/reward")
    fun postReward(@Body body: RequestBody): Call<Long>

    @POST("sign/in")
    fun signIn(@Body body: RequestBody): Call<ApiResult<Any>>

    /**
     * Sent without a body.
     */
    @POST("sign/daily")
    fun dailySign(): Call<ApiResult<Any>>

    @POST("task/exp")
    fun addExp(): Call<ApiResult<Any>>

    /**
     * A raw ResponseBody must be read or closed by the caller.
     */
    @GET("task/remote")
    fun remoteTask(): Call<ResponseBody>

    @POST("withdrawal/red")
    fun redWithdrawal(@Body body: RequestBody): Call<ApiResult<Any>>

    /**
     * A plain list; an HTTP error reads as null through awaitBody.
     */
    @GET("withdrawal/records")
    fun getWithdrawalRecords(): Call<List<WithdrawalRecord>>

    @GET("amount/list")
    fun getAmountList(): Call<ResponseBody>

    @GET("user/app")
    fun getAppUser(): Call<UserInfo>

    @GET("answer/videos")
    fun getAnswerVideos(@Query("page") page: Int): Call<AnswerPage>

    @GET("barrages")
    fun barrages(): Call<List<Barrage>>

    @GET("broadcasts")
    fun fetchUserBroadcast(): Call<ApiResult<List<String>>>

    /**
     * Not wrapped in an envelope; missing fields keep PaymentConfig's defaults.
     */
    @GET("config/payment")
    fun paymentConfig(): Call<PaymentConfig>

    @GET("config/ip")
    fun ipInfo(): Call<IpInfo>

    @GET("config/switch")
    fun switchConfig(): Call<SwitchConfig>

    @POST("risk/ant")
    fun antRiskCheck(@Body body: RequestBody): Call<ApiResult<AtRiskData>>

    /**
     * Not wrapped in an envelope; a missing code reads as -1.
     */
    @GET("risk/sm")
    fun smRiskCheck(@Query("type") type: String, @Query("deviceId") deviceId: String, @Query("packageName") packageName: String): Call<SmRiskResult>
}
