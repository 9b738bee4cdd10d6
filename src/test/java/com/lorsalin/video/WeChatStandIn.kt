/*
 * Makes a com.tencent.mm package visible to Robolectric's package manager and answers the WeChat
 * SDK's requests from it. install adds only the package info, takeRequest pops the next started
 * intent and requires that it targets that package, and answerAuth rebuilds the SendAuth request
 * from its extras so the reply echoes its state and transaction. reply then starts the app's
 * WXEntryActivity with the response bundle and the message extras, and returns that activity for
 * the caller to inspect.
 */
package com.lorsalin.video

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import com.pelmezo.short_.video.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.a as checksum
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test-side stand-in for the WeChat app: a `com.tencent.mm` package in Robolectric's package manager that
 * answers what the real WeChat SDK sends it, the way WeChat does (an intent to the app's WXEntryActivity
 * carrying the SDK's own response message).
 */
object WeChatStandIn {
    const val PACKAGE = "com.tencent.mm"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Adds only a PackageInfo, with no activities, which is enough for the SDK's installed check.
     */
    fun install() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE })

    /** The next request the SDK started for WeChat (its extras are the request's bundle). */
    fun takeRequest(): Intent {
        // nextStartedActivity also removes the intent, so each request can be taken once.
        val sent = shadowOf(app).nextStartedActivity
        // Fails with IllegalStateException, naming whatever was started instead.
        check(sent?.component?.packageName == PACKAGE) { "no request sent to WeChat, next started: $sent" }
        return sent
    }

    /** Answers the pending auth request: [errCode], and [code] when the user allowed it. */
    fun answerAuth(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): WXEntryActivity {
        val req = SendAuth.Req(takeRequest().extras)
        return reply(SendAuth.Resp().also {
            it.code = code
            it.errCode = errCode
            // State and transaction are copied from the request so the app can match the answer to
            // it.
            it.state = req.state
            it.transaction = req.transaction
        })
    }

    /** Sends [resp] to `<app package>.wxapi.WXEntryActivity` with the extras the SDK's handleIntent checks. */
    fun reply(resp: BaseResp): WXEntryActivity {
        val pkg = app.packageName
        // The same content string goes into the content extra and into the checksum below,
        // together with the SDK version and package.
        val content = "weixin://sendresp?appid=$pkg"
        // The class name is built from the app's own package, so the reply reaches its
        // WXEntryActivity.
        val intent = Intent().setClassName(pkg, "$pkg.wxapi.WXEntryActivity")
            .putExtras(Bundle().also(resp::toBundle))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_checksum", checksum.a(content, Build.SDK_INT, PACKAGE))
        // setup runs the activity up to resumed, so the response has been handled when it returns.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }
}
