/*
 * Hosts the login screen. It starts the login flow on creation and on each button tap, and moves
 * on to MainActivity with its own intent data once the user is logged in.
 */
package com.lorsalin.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.ActivityWxLoginBinding
import com.lorsalin.video.ui.viewmodel.UserManager

/**
 * Login screen: opens the WeChat login dialog at once and again on each tap of the login button
 * (never a second one while it shows); once logged in it goes on to MainActivity with the uri.
 */
class WXLoginActivity : BaseActivity() {

    companion object {
        fun start(context: Context, uri: Uri? = null) {
            val intent = Intent(context, WXLoginActivity::class.java).setData(uri)
            // Starting an activity from a non-activity context, such as the application, needs a
            // new task, or startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val mBinding by lazy { ActivityWxLoginBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.login.setOnClickListener { login() }
        login()
    }

    private fun login() {
        // toMain runs either at once through a true result or later through the callback with
        // success; a false success does nothing, leaving the button for another try.
        if (UserManager.ensureLoggedIn(this) { success -> if (success) toMain() }) toMain()
    }

    private fun toMain() {
        MainActivity.launchWithData(this, intent.data)
        finish()
    }
}
