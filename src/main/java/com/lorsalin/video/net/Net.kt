/*
 * Builds the one OkHttp client and the Retrofit service lazily on first use, and turns Retrofit
 * callbacks into suspend calls. awaitBody is the base, and awaitResult, awaitData and awaitSuccess
 * each narrow its result further. awaitData also gives null for a successful envelope with null
 * data. CoinException's message falls back from the client text to the code, then to "status N".
 */
package com.lorsalin.video.net

import coinsdk.CoinApi
import com.lorsalin.video.BuildConfig
import com.lorsalin.video.common.COMPACT_GSON
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // The session token of the account SDK identifies the user on every call.
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The token is read on every request, so a new login applies without rebuilding the
            // client; a null or empty token sends no header.
            CoinApi.getInstance().token?.takeIf { it.isNotEmpty() }?.let { request.header("token", it) }
            chain.proceed(request.build())
        }
        .build()
}

private val service: ApiService by lazy {
    // Responses are parsed with COMPACT_GSON, so maps inside them get its whole-number handling.
    Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(httpClient)
        // Callbacks on the main thread, as Retrofit does on Android (also under a JVM host).
        .callbackExecutor { com.lorsalin.video.getMainHandler().post(it) }
        .addConverterFactory(GsonConverterFactory.create(COMPACT_GSON))
        .build()
        .create(ApiService::class.java)
}

/** The one shared HTTP client (token header included). */
fun client(): OkHttpClient = httpClient

/** The app's backend service. */
fun apiService(): ApiService = service

/**
 * toJsonBody pairs this type with COMPACT_GSON output, so bodies carry no pretty-print whitespace.
 */
private val JSON = "application/json; charset=utf-8".toMediaType()

/** A JSON request body from a map or a request object. */
fun toJsonBody(body: Any): RequestBody = COMPACT_GSON.toJson(body).toRequestBody(JSON)

/** The body of a successful call; null on a network error, an HTTP error status or an empty body. */
suspend fun <T> Call<T>.awaitBody(): T? = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // A Call can be enqueued only once, so awaiting the same Call twice throws.
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // An error status drops the body, so an envelope sent with a non-2xx status also reads
            // as null.
            cont.resume(if (response.isSuccessful) response.body() else null)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // After cancellation the Call fails as well, and the cancelled continuation ignores
            // this resume.
            cont.resume(null)
        }
    })
}

/** The envelope of the call; null when no envelope arrived. */
suspend fun <T> Call<ApiResult<T>>.awaitResult(): ApiResult<T>? = awaitBody()

/** The payload of a successful envelope; null when the call or the envelope failed. */
suspend fun <T> Call<ApiResult<T>>.awaitData(): T? = awaitBody()?.takeIf { it.isSuccess }?.data

/** True only for an envelope that reports success. */
suspend fun <T> awaitSuccess(call: Call<ApiResult<T>>): Boolean = call.awaitResult()?.isSuccess == true

/** A failed coin/withdrawal call: HTTP or envelope status, the server's error code (e.g. "H4026") and its text. */
class CoinException(val status: Int, val code: String?, val clientMessage: String? = null) :
    Exception(clientMessage ?: code ?: "status $status")
