/*
 * Shows the user's invite code, share links, three reward tiers and a list of invited friends, and
 * lets them bind someone else's code. onCreate inflates the layout, wires the click handlers,
 * builds the adapter and then starts the first load while observing two LiveData streams from
 * InviteViewModel. Each non-null invite result passes through handleData, which fills the views
 * and updates inviteCodeStr and shareUrl; the copy and share handlers read those two fields. A
 * bind result triggers a reload, an analytics event and a toast.
 */
package com.lorsalin.video.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.Analytics
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AppInstallChecker
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.ActivityInviteFriendBinding
import com.lorsalin.video.dialog.BindCodeDialog
import com.lorsalin.video.dialog.RuleDialog
import com.lorsalin.video.ui.adapter.InviteAdapter
import com.lorsalin.video.ui.viewmodel.InviteViewModel
import kotlinx.coroutines.launch
import model.InviteInfo

class InviteFriendActivity : BaseActivity() {

  companion object {
    /**
     * Starts the screen with a plain intent that carries no extras.
     */
    fun start(context: Context) {
      context.startActivity(Intent(context, InviteFriendActivity::class.java))
    }
  }

  private val mViewModel: InviteViewModel by viewModels()
  private lateinit var mBinding: ActivityInviteFriendBinding
  /**
   * Holds an empty string until handleData first runs, and null if the loaded info has no code.
   */
  private var inviteCodeStr: String? = ""
  /**
   * Falls back to an empty string when the info or its URL is null, so the share handlers always
   * receive a non-null value.
   */
  private var shareUrl: String = ""

  private lateinit var mAdapter: InviteAdapter

  override fun showInStatusBar(): Boolean {
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mBinding = ActivityInviteFriendBinding.inflate(layoutInflater)
    setContentView(mBinding.root)
    mBinding.back.setOnClickListener { onBackPressed() }
    // Copies whatever code was loaded most recently, not a value read back from the text view.
    mBinding.inviteCodeCopy.setOnClickListener {
      val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboardManager.setPrimaryClip(ClipData.newPlainText("label", inviteCodeStr))
      showToast("邀请码已复制")
    }

    // Both share buttons call shareLink with the same URL; only the boolean differs, true here and
    // false for the moments button.
    mBinding.wechatShare.setOnClickListener {
      Analytics.onEvent("wechat_share_click")
      AppInstallChecker.shareLink(true, shareUrl)
    }

    mBinding.momentShare.setOnClickListener {
      Analytics.onEvent("moment_share_click")
      AppInstallChecker.shareLink(false, shareUrl)
    }
    mBinding.inviteRule.setOnClickListener {
      Analytics.onEvent("invi_rule_click")
      RuleDialog(this).show()
    }

    mBinding.fillInviteCode.setOnClickListener {
      Analytics.onEvent("invi_fill_code_click")
      // The dialog passes back the code that was entered. The bind outcome is reported later
      // through bindingCodeLiveData, not in this callback.
      val dialog = BindCodeDialog(this) {
        lifecycleScope.launch {
          mViewModel.bindInviteCode(it)
        }
      }
      dialog.showWithEvent("bind_code_dia_show_p")
    }

    // initAdapter must run before initData, because the observer can call handleData, which uses
    // the lateinit mAdapter.
    initAdapter()
    initData()
  }

  private fun handleData(info: InviteInfo?) {
    inviteCodeStr = info?.a()
    shareUrl = info?.c() ?: ""
    mBinding.inviteCode.text = info?.a().toString()

    // Tiers are read by position 0 to 2. In each tier, a() is shown as a formatted amount with the
    // 元 suffix, and b() is passed into the friend_get string.
    val pair1 = info?.b()?.get(0)
    val pair2 = info?.b()?.get(1)
    val pair3 = info?.b()?.get(2)
    mBinding.getAmountTips1.text = "${pair1?.a()?.formatAmount()}元"
    mBinding.getAmountTips2.text = "${pair2?.a()?.formatAmount()}元"
    mBinding.getAmountTips3.text = "${pair3?.a()?.formatAmount()}元"
    mBinding.friendGetAmount1.text = getString(R.string.friend_get, pair1?.b())
    mBinding.friendGetAmount2.text = getString(R.string.friend_get, pair2?.b())
    mBinding.friendGetAmount3.text = getString(R.string.friend_get, pair3?.b())
    // The empty layout appears for a list that is missing or empty.
    if (info?.d().isNullOrEmpty()) {
      mBinding.recyclerView.visibility = View.GONE
      mBinding.checkMore.visibility = View.GONE
      mBinding.emptyLayout.visibility = View.VISIBLE
    } else {
      mBinding.recyclerView.visibility = View.VISIBLE
      mBinding.checkMore.visibility = View.VISIBLE
      mBinding.emptyLayout.visibility = View.GONE
      mAdapter.setData(info?.d())
      // "Check more" is only offered when the list holds more than three entries
      if (info?.d()!!.size > 3) mBinding.checkMore.visibility = View.VISIBLE
      else mBinding.checkMore.visibility = View.GONE
    }
    // The listener is set again on every handleData call. A click hides the button for good until
    // the next data sets its visibility again.
    mBinding.checkMore.setOnClickListener {
      mBinding.checkMore.visibility = View.GONE
      mAdapter.expandList()
    }
  }

  private fun initAdapter() {
    // The adapter's callback reloads the whole invite info through the view model.
    mAdapter = InviteAdapter(this) {
      lifecycleScope.launch {
        mViewModel.loadInviteInfo()
      }
    }
    mBinding.recyclerView.layoutManager = LinearLayoutManager(this)
    mBinding.recyclerView.adapter = mAdapter
  }

  private fun initData() {
    loadInfo()
    // Null emissions are ignored, so the views keep the last data they showed.
    mViewModel.inviteInfoLiveData.observe(this) {
      if (it != null) handleData(it)
    }
    // Any value other than true, including null, counts as a failure. The reload runs for both
    // outcomes.
    mViewModel.bindingCodeLiveData.observe(this) {
      loadInfo()
      val success = it == true
      Analytics.onEvent(if (success) "invite_bind_success" else "invite_bind_fail")
      showToast(if (success) R.string.bind_success else R.string.bind_fail)
    }
  }

  /**
   * The coroutine runs on lifecycleScope and is cancelled when the activity is destroyed.
   */
  private fun loadInfo() {
    lifecycleScope.launch {
      mViewModel.loadInviteInfo()
    }
  }
}
