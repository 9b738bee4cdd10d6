// Stands in for the maker's withdrawal SDK (api.ApiManager). Working replacement: coin withdrawal and Alipay
// binding on the backend replacement (stubs/server).
package api

import callback.RequestCallback
import coinsdk.SdkFailure
import coinsdk.SdkHttp
import model.ErrorMessage

class ApiManager private constructor() {
    /** Withdraws the coin tier [orderId] to WeChat (channel 0) or Alipay (1). */
    fun coinWithdrawal(orderId: String, channel: Int, callback: RequestCallback<Boolean>) {
        post("sdk/withdrawal", mapOf("orderId" to orderId, "channel" to channel), callback)
    }

    fun bindAliPay(account: String, name: String, callback: RequestCallback<Boolean>) {
        post("sdk/alipay", mapOf("account" to account, "name" to name), callback)
    }

    private fun post(path: String, body: Map<String, Any?>, callback: RequestCallback<Boolean>) {
        SdkHttp.call(path, body) { data, failure ->
            if (data != null && data.isJsonPrimitive && data.asBoolean) {
                callback.onSuccess(true)
            } else {
                val f = failure ?: SdkFailure(-1, null, null, false)
                f.msg?.let { callback.onMessage(it) }
                callback.onFailure(ErrorMessage(f.code, f.errCode))
            }
        }
    }

    companion object {
        private val instance = ApiManager()

        @JvmStatic
        fun getInstance(): ApiManager = instance
    }
}
