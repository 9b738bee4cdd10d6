/*
 * Receives WeChat SDK callbacks by passing each incoming intent to the shared API's handleIntent
 * with this activity as handler, then forwards any non-null response to
 * AppInstallChecker.handleResponse and closes itself.
 */
package com.pelmezo.short_.video.wxapi

import android.content.Intent
import android.os.Bundle
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AppInstallChecker
import com.lorsalin.video.utils.LogUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * Entry for WeChat
 */
class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //与微信终端交互的经手人
        AppInstallChecker.getApi()
            .handleIntent(
                intent,
                this
            )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the parameter, not the activity's stored intent, which still holds the first one.
        AppInstallChecker.getApi().handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {}

    override fun onResp(baseResp: BaseResp?) {
        LogUtils.d("WXEntryActivity onResp $baseResp")
        baseResp?.let {
            AppInstallChecker.handleResponse(it)
        }
        // Runs even for a null response.
        finish()
    }

}
