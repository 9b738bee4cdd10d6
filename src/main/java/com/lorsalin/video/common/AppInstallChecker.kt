/*
 * Holds the WeChat open-SDK API used for install checks, link sharing and login replies. The API
 * object is created and registered on first use and again whenever App.instance changes. Login
 * replies flow from handleResponse into whatever LiveData a login attempt placed in wxResponse.
 */
package com.lorsalin.video.common

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** The WeChat open SDK: the app's API handle, the installed check, sharing, and the responses WeChat sends back. */
object AppInstallChecker {
    const val WX_APP_ID = "YOUR_WX_APP_ID"

    private var apiContext: Context? = null
    private var api: IWXAPI? = null

    /** The API of the current application context (a new context, e.g. in tests, gets a new one). */
    private val wxApi: IWXAPI
        get() {
            val context = App.instance
            // An identity comparison: the cached API is reused only for the very same application
            // object, otherwise a new one is created and registered with the app id.
            return api?.takeIf { apiContext === context }
                ?: WXAPIFactory.createWXAPI(context, WX_APP_ID, false).also {
                    it.registerApp(WX_APP_ID)
                    api = it
                    apiContext = context
                }
        }

    /** Set by a login attempt; WeChat's answers arrive here through [handleResponse]. */
    var wxResponse: MutableLiveData<BaseResp>? = null

    fun getApi(): IWXAPI = wxApi

    fun isWxInstalled(): Boolean = wxApi.isWXAppInstalled

    /** Called on the main thread by WXEntryActivity; dropped when no attempt is waiting. */
    fun handleResponse(resp: BaseResp) {
        // LiveData's value setter must run on the main thread; with wxResponse null the reply is
        // discarded.
        wxResponse?.value = resp
    }

    /** Shares [url] as a web page to a WeChat chat ([toSession]) or to Moments. */
    fun shareLink(toSession: Boolean, url: String) {
        val context = App.instance
        val message = WXMediaMessage(WXWebpageObject(url)).apply {
            title = context.getString(R.string.app_name)
            description = "看视频领现金红包，快来和我一起赚钱吧！"
        }
        wxApi.sendReq(SendMessageToWX.Req().apply {
            // The timestamp gives each share its own transaction string.
            transaction = "webpage${System.currentTimeMillis()}"
            this.message = message
            // toSession true sends to a chat; false posts to Moments.
            scene = if (toSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        })
    }
}
