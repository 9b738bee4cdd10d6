/*
 * A login card that starts UserManager.login and the WeChat auth request together. It turns the
 * login result into a toast and a Boolean callback.
 */
package com.lorsalin.video.dialog

import android.app.Dialog
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.common.AppInstallChecker
import com.lorsalin.video.common.showToast
import com.lorsalin.video.ui.viewmodel.UserManager
import com.tencent.mm.opensdk.modelmsg.SendAuth

/**
 * WeChat login. The button runs UserManager.login in the host's lifecycleScope and sends WeChat's
 * auth request. A login closes the dialog, then the result callback gets true; a failure shows
 * its toast, the callback gets false and the dialog stays for another try.
 */
class LoginDialog(private val host: Context) : CardDialog(host) {
    /**
     * Optional. Set it before the user taps; it is called once for each try, so a failed try
     * followed by a retry calls it again.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null

    init {
        b.close.put("✕")
        b.title.put("微信登录")
        b.content.put("登录后即可领取现金奖励，随时提现")
        b.positive.put("微信一键登录") { login() }
    }

    fun setResultCallback(callback: ((Boolean) -> Unit)?) {
        resultCallback = callback
    }

    /** Shows the dialog and returns it. */
    fun build(): Dialog? {
        show()
        return this
    }

    private fun login() {
        // A host that is not a LifecycleOwner makes the button do nothing: no login, no toast and
        // no callback.
        val owner = host as? LifecycleOwner ?: return
        UserManager.login(owner.lifecycleScope) { result ->
            if (result.isSuccess) {
                dismiss()
                resultCallback?.invoke(true)
            } else {
                // The failure message picks the toast. "not_install", "denied" and "cancel" each
                // get their own text; anything else, null included, gets the retry text.
                val text = when (result.exceptionOrNull()?.message) {
                    "not_install" -> "请先安装微信"
                    "denied" -> "您拒绝了微信授权"
                    "cancel" -> "您取消了微信登录"
                    else -> "登录失败，请重试"
                }
                showToast(text)
                resultCallback?.invoke(false)
            }
        }
        // login has already installed its response holder (lifecycleScope starts at once on the
        // main thread), so WeChat's answer reaches it.
        if (AppInstallChecker.isWxInstalled()) {
            // This runs only with WeChat installed. The snsapi_userinfo scope asks for the user's
            // profile as well as the login code.
            AppInstallChecker.getApi().sendReq(SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = "login"
            })
        }
    }
}
