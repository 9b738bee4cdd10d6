// Stands in for the maker's account/coin SDK entry point (coinsdk.CoinApi). Working replacement: WeChat-code
// login, user query and coin withdrawal tiers from the backend replacement; the token survives restarts.
package coinsdk

import android.content.Context
import coinbean.AmountListResult
import coinbean.AmountRaw
import coinbean.UserDetail
import coincallback.CoinCallback
import coinerror.ApiError
import com.lorsalin.video.App
import coresdk.CoreSdk
import org.json.JSONObject

class CoinApi private constructor() {
    private val prefs get() = App.instance.getSharedPreferences("coin_sdk", Context.MODE_PRIVATE)

    /** The session token from the last successful login; null while logged out. */
    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)

    /** Id of the logged-in account, "" while logged out. */
    internal val userId: String
        get() = prefs.getString(KEY_USER_ID, null) ?: ""

    /** Exchanges a WeChat auth code for a token and the account; success gives the token. */
    fun loginWithToken(code: String, silent: Boolean, cb: CoinCallback<String>) {
        SdkHttp.call("sdk/login", mapOf("code" to code, "silent" to silent)) { data, failure ->
            val obj = data?.takeIf { it.isJsonObject }?.asJsonObject
            val newToken = obj?.get("token")?.asString
            if (newToken == null) {
                cb.onError(toApiError(failure))
            } else {
                val user = SdkHttp.gson.fromJson(obj.get("user"), UserDetail::class.java)
                prefs.edit().putString(KEY_TOKEN, newToken).putString(KEY_USER_ID, user.id.toString()).apply()
                CoreSdk.getInstance().onAccount(user)
                cb.onSuccess(newToken)
            }
        }
    }

    fun queryUser(cb: CoinCallback<UserDetail>) {
        SdkHttp.call("sdk/user", null) { data, failure ->
            if (data == null || !data.isJsonObject) {
                cb.onError(toApiError(failure))
            } else {
                val user = SdkHttp.gson.fromJson(data, UserDetail::class.java)
                CoreSdk.getInstance().onAccount(user)
                cb.onSuccess(user)
            }
        }
    }

    /** The coin withdrawal tiers. */
    fun fetchAmountList(cb: CoinCallback<AmountListResult>) {
        SdkHttp.call("sdk/amounts", null) { data, failure ->
            if (data == null || !data.isJsonObject) {
                cb.onError(toApiError(failure))
            } else {
                val items = data.asJsonObject.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
                cb.onSuccess(AmountListResult(items?.map { AmountRaw.fromJson(JSONObject(it.toString())) }))
            }
        }
    }

    /** Forgets the session; the next call needs a new login. */
    fun logout() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).apply()
    }

    private fun toApiError(failure: SdkFailure?) = ApiError().apply {
        code = failure?.code ?: -1
        clientMessage = failure?.msg
        forced = failure?.forced ?: false
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private val instance = CoinApi()

        @JvmStatic
        fun getInstance(): CoinApi = instance
    }
}
