/*
 * Builds the settings screen by wiring each row's click to an analytics event plus a web page, the
 * about screen or a confirmation dialog, and keeps the user header in step with
 * UserManager.userLiveData. Both account unregistration and logout end in UserManager.logout, but
 * only after the user accepts a ConfirmDialog: unregistration calls it with false from the
 * positive button, and logout calls it with no argument from the confirm button. The header clears
 * and the avatar falls back to a default drawable whenever the observed user becomes null.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.loadImage
import com.lorsalin.video.databinding.ActivitySettingBinding
import com.lorsalin.video.dialog.ConfirmDialog
import com.lorsalin.video.ui.viewmodel.UserManager
import analytics.Analytics

class SettingActivity : BaseActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate, so every listener below works
     * on that same view tree.
     */
    private val mBinding by lazy { ActivitySettingBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)

        mBinding.userAgreement.setOnClickListener {
            Analytics.onEvent("setting_user_click")
            WebViewActivity.start(this, getString(R.string.in_the_user_agreement), "")
        }
        mBinding.privacy.setOnClickListener {
            Analytics.onEvent("setting_privacy_click")
            WebViewActivity.start(this, getString(R.string.privacy_policy), "")
        }
        mBinding.about.setOnClickListener {
            AboutActivity.start(this)
        }

        mBinding.accountUnregister.setOnClickListener {
            Analytics.onEvent("setting_unre_pro_click")
            ConfirmDialog(this).apply {
                setTitleText(getString(R.string.account_unregister))
                setMessage(getString(R.string.account_unregister_explain), Gravity.START, 16f)
                // Only the continue button triggers the unregister logout; the button labelled not
                // to unregister is given no callback.
                setPositiveButton(getString(R.string.continue_unregister)) {
                    UserManager.logout(false)
                }
                setConfirmButton(getString(R.string.not_unregister))
                show()
            }
        }

        mBinding.helpCenter.setOnClickListener {
            Analytics.onEvent("setting_help_click")
            WebViewActivity.start(
                this,
                getString(R.string.online_telegram),
                getString(R.string.tg_online),
                true
            )
        }

        mBinding.logout.setOnClickListener {
            Analytics.onEvent("setting_logout_click")
            ConfirmDialog(this).apply {
                setMessage(getString(R.string.logout_tip))
                setConfirmButton(getString(R.string.ok)) {
                    UserManager.logout()
                }
                show()
            }
        }

        // Bound to this activity's lifecycle, so updates stop once it is destroyed; a null user
        // blanks id and name rather than leaving the previous account's data on screen.
        UserManager.userLiveData.observe(this) {
            if (it != null) {
                mBinding.id.text = it.id.toString()
                mBinding.name.text = it.nickname
                // A null avatar URL is passed on as an empty string instead of null.
                mBinding.avatar.loadImage(it.avatar ?: "")
            } else {
                mBinding.id.text = ""
                mBinding.name.text = ""
                mBinding.avatar.setImageResource(R.drawable.default_avatar)
            }
        }
    }

    companion object{
        /**
         * Launches this screen from any Context with a plain explicit intent.
         */
        fun start(context: Context) = context.startActivity(Intent(context, SettingActivity::class.java))
    }
}
