// Stands in for the HTTP layer inside the maker's account/coin/task SDKs. Working replacement: calls the
// backend replacement at BuildConfig.API_BASE_URL (stubs/server) and answers on the main thread.
package coinsdk

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsalin.video.BuildConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/** An error envelope: code (-1 for network/parse failures), user text, string code, forced flag. */
internal class SdkFailure(val code: Int, val msg: String?, val errCode: String?, val forced: Boolean)

internal object SdkHttp {
    val gson = Gson()
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** GET when [body] is null, else POST of [body] as JSON; [onResult] gets the envelope's data or the failure. */
    fun call(path: String, body: Map<String, Any?>?, onResult: (JsonElement?, SdkFailure?) -> Unit) {
        val builder = Request.Builder().url(BuildConfig.API_BASE_URL + path)
        CoinApi.getInstance().token?.let { builder.header("token", it) }
        if (body != null) builder.post(gson.toJson(body).toRequestBody(jsonType))
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onResult(null, SdkFailure(-1, e.message, null, false)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = runCatching {
                    response.use { JsonParser.parseString(it.body!!.string()).asJsonObject }
                }.getOrNull()
                val code = json?.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: -1
                main.post {
                    if (json != null && code == 0) onResult(json.get("data"), null)
                    else onResult(null, SdkFailure(code, json.str("msg"), json.str("errCode"),
                        json?.get("forced")?.takeIf { !it.isJsonNull }?.asBoolean ?: false))
                }
            }
        })
    }

    private fun JsonObject?.str(key: String): String? = this?.get(key)?.takeIf { !it.isJsonNull }?.asString
}
