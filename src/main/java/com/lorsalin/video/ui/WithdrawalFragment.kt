/*
 * Drives the withdrawal screen. It shows the user's profile, cash balance and coin balance from
 * UserManager LiveData, lists the cash and coin amount tiers in two adapters, and lets the user
 * pick a payout channel. A tap on a withdrawal button runs a chain of checks (login, balance,
 * channel binding, tier conditions), then shows a reward ad. Only when that ad closes does it call
 * onRealWithdrawal, which sends the request through doRedWithdrawal or doCoinWithdrawal and shows
 * a result dialog. The selected tiers live in mWithdrawalRedItem and mWithdrawalCoinItem, which
 * the adapters' callbacks set, and extra coins are earned through a rewarded ad tied to
 * TaskManager.dvgTask.
 */
package com.lorsalin.video.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.LinearLayoutManager
import api.ApiManager
import appmodel.AmountItem
import callback.RequestCallback
import com.`fun`.report.sdk.FunReportSdk
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardAdListener
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.common.format
import com.lorsalin.video.common.loadImage
import com.lorsalin.video.common.startBreathing
import com.lorsalin.video.common.requestReward
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.FragmentWithdrawalBinding
import com.lorsalin.video.dialog.AliPayAccountDialog
import com.lorsalin.video.dialog.ConfirmDialog
import com.lorsalin.video.dialog.GetCoinRewardDialog
import com.lorsalin.video.dialog.NewcomerWithdrawalDialog
import com.lorsalin.video.dialog.RuleDialog
import com.lorsalin.video.dialog.WithdrawalSuccessDialog
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.net.CoinException
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.adapter.AmountAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.DeviceCheckUtils
import com.lorsalin.video.utils.SpanUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import model.ErrorMessage
import reward.RewardApi
import analytics.Analytics

class WithdrawalFragment : BaseFragment() {

    /**
     * Inflated once on first access and kept for the fragment's lifetime, so every onCreateView
     * call returns this same root view.
     */
    private val mBinding: FragmentWithdrawalBinding by lazy {
        FragmentWithdrawalBinding.inflate(layoutInflater)
    }

    /**
     * Tier picked in the cash list. It stays null until the adapter reports a selection, and while
     * it is null the withdrawalRed button stays disabled and its click does nothing.
     */
    private var mWithdrawalRedItem: AmountItem? = null
    /**
     * Tier picked in the coin list, with the same null rule. onWithdrawalCoinClick may move the
     * adapter's selection to another tier.
     */
    private var mWithdrawalCoinItem: AmountItem? = null

    /**
     * Created on first use with requireActivity, so it must first be touched while the fragment is
     * attached. A selection stores the tier, updates the buttons, and rewrites the condition text
     * and progress bar; onWithdrawalRedClick later reads that text back.
     */
    private val mRedBagAdapter: AmountAdapter by lazy {
        AmountAdapter(requireActivity()) {
            mWithdrawalRedItem = it
            updateWithdrawalBtn()
            onRedItemSelected(it)
        }
    }
    /**
     * Coin tiers have no condition panel, so a selection only stores the item and updates the
     * buttons.
     */
    private val mCoinAdapter: AmountAdapter by lazy {
        AmountAdapter(requireActivity()) {
            mWithdrawalCoinItem = it
            updateWithdrawalBtn()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mBinding.root

    /**
     * Runs each time BaseFragment reports the page shown. The fresh user info and balances arrive
     * through the LiveData observers set up in onViewCreated.
     */
    override fun onShow() {
        super.onShow()
        UserManager.apply {
            requestUserInfo()
            refreshBalance()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The page-show event name depends on login state: the _l name when logged in, the _u name
        // otherwise.
        Analytics.onEvent(if (UserManager.isLoggedIn()) "mine_page_show_l" else "mine_page_show_u")

        mBinding.apply {
            // Builds the rule text from a black tips prefix at font size 16, followed by the rule
            // sentence with the app name filled in.
            rule.text = SpanUtils()
                .append(getString(R.string.tips))
                .setForegroundColor(Color.BLACK)
                .setFontSize(16, true)
                .append(getString(R.string.read_rule_for_cash, getString(R.string.app_name)))
                .create()
            // Vertical scrolling is turned off in both lists so they do not scroll on their own
            // inside the page.
            redRecyclerView.layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollVertically(): Boolean = false
            }
            redRecyclerView.adapter = mRedBagAdapter
            coinRecyclerView.layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollVertically(): Boolean = false
            }
            coinRecyclerView.adapter = mCoinAdapter
            // Record and settings open only when ensureLoggedIn returns true.
            withdrawalRecord.setOnClickListener {
                Analytics.onEvent("withdraw_record_click")
                if (UserManager.ensureLoggedIn(requireActivity())) {
                    WithdrawalRecordActivity.start(requireActivity())
                }
            }
            setting.setOnClickListener {
                if (UserManager.ensureLoggedIn(requireActivity())) {
                    SettingActivity.start(requireActivity())
                }
            }
            // Withdrawal clicks log their event first, then need a login and a selected tier. With
            // no tier selected, the click ends silently.
            withdrawalRed.setOnClickListener {
                Analytics.onEvent("red_now_cash_btn_click")
                if (UserManager.ensureLoggedIn(requireActivity())) {
                    mWithdrawalRedItem?.let { onWithdrawalRedClick(it) }
                }
            }
            withdrawalCoin.setOnClickListener {
                Analytics.onEvent("gold_now_withdraw_btn_click")
                if (UserManager.ensureLoggedIn(requireActivity())) {
                    mWithdrawalCoinItem?.let { onWithdrawalCoinClick(it) }
                }
            }
            // The two channel rows act as one radio group by setting both buttons by hand. The
            // checked state of aliPayChooseBtn later picks channel 1 versus 0.
            wechatLayout.setOnClickListener {
                wechatChooseBtn.isChecked = true
                aliPayChooseBtn.isChecked = false
            }
            aliPayLayout.setOnClickListener {
                aliPayChooseBtn.isChecked = true
                wechatChooseBtn.isChecked = false
            }
            getMoreCoin.setOnClickListener {
                Analytics.onEvent("gold_now_cash_btn_click")
                onGetMoreCoinClick()
            }
            getMoreCoin.startBreathing()
        }

        UserManager.apply {
            // A null user resets the header to placeholders and clears the Alipay binding. The
            // withdrawal checks then treat the account as unbound.
            userLiveData.observe(viewLifecycleOwner) {
                if (it != null) {
                    mBinding.id.text = it.nickname
                    mBinding.level.text = getString(R.string.user_level, it.level)
                    mBinding.avatar.loadImage(it.avatar ?: "")
                    mBinding.wechatAccount.text = it.nickname
                    mBinding.wechatAccount.isVisible = true
                    updateAlipay(it.aliPayAccount, it.aliPayName)
                } else {
                    mBinding.id.text = getString(R.string.please_log_in)
                    mBinding.level.text = getString(R.string.user_level, 0)
                    mBinding.avatar.setImageResource(R.drawable.ic_default_female)
                    mBinding.wechatAccount.isVisible = false
                    updateAlipay(null, null)
                }
            }
            redBagLiveData.observe(viewLifecycleOwner) {
                mBinding.redValue.text = it.formatAmount()
            }

            coinLiveData.observe(viewLifecycleOwner) {
                mBinding.coinValue.text = it.toString()
                // Shows the coin count, then its formatAmount text after an equals sign with the 元
                // suffix.
                mBinding.coinYuan.text = "=" + it.formatAmount() + "元"
            }

            // Both tier lists come from UserManager. rechargeList is also read directly in
            // onWithdrawalCoinClick.
            amountList.observe(viewLifecycleOwner) {
                mRedBagAdapter.setData(it)
            }
            rechargeList.observe(viewLifecycleOwner) {
                mCoinAdapter.setData(it)
            }
        }
        // The get-more-coins button is visible only while TaskManager holds a dvgTask, which
        // matches the early return in onGetMoreCoinClick.
        TaskManager.dvgTask.observe(viewLifecycleOwner) {
            mBinding.getMoreCoin.isVisible = it != null
        }
        // Sets both buttons from the current selections, so on a fresh view with no tier picked
        // both start disabled.
        updateWithdrawalBtn()
        initWithdrawalChannel()
    }

    /**
     * Picks the visible channel rows from the saved config. Both enabled shows both rows with
     * WeChat checked, Alipay alone shows and checks only Alipay, and any other case falls to
     * WeChat only. For example, isWechatEnable=false with isAliPayEnable=false takes the last
     * branch and still shows WeChat.
     */
    private fun initWithdrawalChannel() {
        mBinding.apply {
            val config = AppPrefs.withdrawalConfig()
            if (config.isWechatEnable && config.isAliPayEnable) {
                wechatLayout.isVisible = true
                aliPayLayout.isVisible = true
                wechatChooseBtn.isChecked = true
            } else if (config.isAliPayEnable) {
                wechatLayout.isVisible = false
                aliPayLayout.isVisible = true
                aliPayChooseBtn.isChecked = true
            } else {
                wechatLayout.isVisible = true
                aliPayLayout.isVisible = false
                wechatChooseBtn.isChecked = true
            }
        }
    }

    /**
     * Plays a rewarded ad for the current dvgTask and, once rewarded, claims the coins from the
     * server; it returns at once when there is no dvgTask. The optional callback runs when the ad
     * starts showing. Callers pass one that dismisses the dialog that started the ad, so that
     * dialog stays up if the ad fails.
     */
    fun onGetMoreCoinClick(callback: (() -> Unit)? = null) {
        val taskItem = TaskManager.dvgTask.value ?: return
        AdHelper.showRewardAd(
            requireActivity(),
            object : RewardAdListener() {
                override fun onAdError(error: String) {
                    super.onAdError(error)
                    showToast(R.string.reward_ad_failure)
                }

                override fun onAdShow(adId: String) {
                    super.onAdShow(adId)
                    callback?.invoke()
                }

                override fun onRewardedVideo(
                    adId: String,
                    rewarded: Boolean,
                    tid: String
                ) {
                    super.onRewardedVideo(adId, rewarded, tid)
                    // The claim runs in lifecycleScope, so it is cancelled if the fragment is
                    // destroyed before it finishes.
                    lifecycleScope.launch {
                        // The request carries the task id, ad id, transaction id and the ad's
                        // timing. Duration is close time minus show time, so an ad shown at 1000
                        // and closed at 31000 gives 30000.
                        val request = RewardApi.Request()
                        request.taskId = taskItem.id
                        request.adId = getAdId()
                        request.transId = tid
                        request.showTime = getStartTime()
                        request.closeTime = getEndTime()
                        request.duration = getEndTime() - getStartTime()
                        request.type = 4
                        // A null result means the claim failed: only a toast is shown and no coins
                        // are added.
                        val data = requestReward(request)
                        if (data != null) {
                            val coin = data.coin
                            EventReporter.report(coin)
                            UserManager.apply {
                                // Adds the coins locally for an immediate update, then refreshes
                                // the balance from the server and reloads the tasks, which is
                                // where dvgTask comes from.
                                addCoin(coin)
                                refreshBalance()
                            }
                            TaskManager.requestTasks()
                            // withResumed waits until the fragment is resumed again, so the reward
                            // dialog appears after the ad screen has gone. The dialog's button
                            // starts another ad and dismisses itself once that ad shows.
                            lifecycle.withResumed {
                                GetCoinRewardDialog(
                                    requireActivity(),
                                    coin,
                                    { dialog ->
                                        onGetMoreCoinClick {
                                            dialog.dismiss()
                                        }
                                    }
                                ).show()
                            }
                        } else {
                            showToast(R.string.coin_reward_failure)
                        }
                    }
                }
            })
    }

    //现金提现
    private fun onWithdrawalRedClick(item: AmountItem) {
        // Only these six amounts log an event. Any other amount goes on to the checks without one.
        when (item.amount) {
            30L -> {
                Analytics.onEvent("red_03_now_withdraw")
            }
            50L -> {
                Analytics.onEvent("red_05_now_withdraw")
            }
            5000L -> {
                Analytics.onEvent("red_50_now_withdraw")
            }
            10000L -> {
                Analytics.onEvent("red_100_now_withdraw")
            }
            20000L -> {
                Analytics.onEvent("red_200_now_withdraw")
            }
            50000L -> {
                Analytics.onEvent("red_500_now_withdraw")
            }
        }
        val red = UserManager.getRedBagValue()
        // The balance and item.amount are both in fen.
        if (red < item.amount) {
            // Checks run in this order, and each failure ends the click: balance, then a bound
            // Alipay account when that channel is picked, then the tier's own condition.
            showFail(getString(R.string.money_not_enough), null, null, null)
            return
        }

        if (mBinding.aliPayChooseBtn.isChecked) {
            // An unbound account is detected by comparing the label with the placeholder text that
            // updateAlipay writes.
            if (mBinding.aliPayAccount.text == getString(R.string.please_bind_alipay_account)) {
                showNoAliPayAccountDialog()
                return
            }
        }

        if (!item.canWithdrawal()) {
            // The failure title reuses the condition text that onRedItemSelected wrote for this
            // tier.
            showFail(mBinding.redBagConditionDesc.text.toString().trim(), null, null, null)
            return
        }

        // The withdrawal runs only after the reward ad closes, and an ad error shows a toast and
        // sends nothing. isCoinWithdrawal=false routes the request to doRedWithdrawal.
        AdHelper.showRewardAd(requireActivity(), object : RewardAdListener() {
            override fun onAdClose(adId: String?) {
                super.onAdClose(adId)
                onRealWithdrawal(item, false)
            }

            override fun onAdError(error: String) {
                super.onAdError(error)
                showToast(R.string.red_reward_ad_failure)
            }
        })
    }

    //金币提现
    private fun onWithdrawalCoinClick(item: AmountItem) {
        // Same event pattern as the cash side with a different set of amounts; unlisted amounts
        // log nothing.
        when (item.amount) {
            30L -> {
                Analytics.onEvent("gold_03_now_withdraw")
            }
            50L -> {
                Analytics.onEvent("gold_05_now_withdraw")
            }
            100L -> {
                Analytics.onEvent("gold_1_now_withdraw")
            }
            500L -> {
                Analytics.onEvent("gold_5_now_withdraw")
            }
            1000L -> {
                Analytics.onEvent("gold_10_now_withdraw")
            }
            5000L -> {
                Analytics.onEvent("gold_50_now_withdraw")
            }
        }
        val coin = UserManager.getCoinValue()
        // Coins count as fen, like item.amount (and as the coin yuan text above shows them).
        if (coin < item.amount) {
            // When coins are short and all tasks are done, a plain failure dialog shows. Otherwise
            // a dialog offers to earn more through onGetMoreCoinClick and dismisses itself when
            // that ad starts.
            if (TaskManager.isAllTaskDone()) {
                showFail(getString(R.string.gold_not_enough), null, null, null)
            } else {
                RuleDialog(requireActivity(),
                    getString(R.string.lack_redbag_gold_provoke_get_red, item.amount.formatAmount()), { dialog ->
                        Analytics.onEvent("lack_dialog_gold_click")
                        onGetMoreCoinClick {
                            dialog.dismiss()
                        }
                    }, {
                        Analytics.onEvent("lack_dialog_close_click")
                    }
                ).apply {
                    setButtonStyle(R.string.immediately_to_withdraw_cash, R.drawable.bg_ff5355_24)
                    showWithEvent("lack_dialog_show")
                }
            }
            return
        }

        // The picked amount may not exceed the first tier with openStatus above 0. For example,
        // with tiers 30 (openStatus 0), 50 (1) and 100 (1) and 100 picked, firstOpenItem is 50 and
        // 100 > 50, so the selection moves to index 1 and the click ends with a toast. Picking 30
        // passes this check and stops at the openStatus test below.
        val firstOpenItem = UserManager.rechargeList.value?.find { it.openStatus > 0 }
        if (firstOpenItem != null && item.amount > firstOpenItem.amount) {
            //移动选中项至第一个开放项
            val itemId =
                (UserManager.rechargeList.value ?: emptyList()).indexOf(
                    firstOpenItem
                )
            mCoinAdapter.select(itemId)
            showToast(R.string.withdrawal_choose_open_amount)
            return
        }
        // A tier that passed the check above can still be closed itself; an openStatus of 0 or
        // less ends the click with a toast.
        if (item.openStatus <= 0) {
            showToast(R.string.not_open_coin_withdrawal)
            return
        }
        if (mBinding.aliPayChooseBtn.isChecked) {
            if (mBinding.aliPayAccount.text == getString(R.string.please_bind_alipay_account)) {
                showNoAliPayAccountDialog()
                return
            }
        }

        // A coin tier that fails canWithdrawal shows the generic unknown-error title, unlike the
        // cash path, which shows its condition text.
        if (!item.canWithdrawal()) {
            showFail(getString(R.string.unknown_error), null, null, null)
            return
        }

        // Same ad gate as the cash path, with isCoinWithdrawal=true routing the request to
        // doCoinWithdrawal.
        AdHelper.showRewardAd(requireActivity(), object : RewardAdListener() {
            override fun onAdClose(adId: String?) {
                super.onAdClose(adId)
                onRealWithdrawal(item, true)
            }

            override fun onAdError(error: String) {
                super.onAdError(error)
                showToast(R.string.reward_ad_failure)
            }
        })
    }

    /**
     * Sends the withdrawal and handles its result. The device checks are started first and nothing
     * here waits for them. If the host is not a BaseActivity, it returns before showing the
     * loading indicator or sending anything.
     */
    private fun onRealWithdrawal(item: AmountItem, isCoinWithdrawal: Boolean) {
        reportDeviceCheck()
        val activity = activity as? BaseActivity ?: return
        activity.showLoading()
        lifecycleScope.launch {
            FunReportSdk.b().k(
                "tx_start",
                item.amount.formatAmount().toDouble(),
                FunReportSdk.PaymentCurrency.CNY)
            // Channel is read when the coroutine runs: 1 if the Alipay button is checked, else 0.
            // The same value goes to the newcomer dialog.
            val channel = if (mBinding.aliPayChooseBtn.isChecked) 1 else 0
            val data = if (isCoinWithdrawal) {
                doCoinWithdrawal(item.code, channel)
            } else {
                doRedWithdrawal(item.code, channel)
            }
            // Loading is hidden and the balances refreshed on success and failure alike, before
            // any dialog is shown.
            activity.hideLoading()
            UserManager.refreshBalance()
            if (data.isSuccess) {
                // While tasks remain, newcomer tiers get their own dialog, whose button starts the
                // coin ad. Every other success shows the amount in WithdrawalSuccessDialog.
                if (item.isNewcomer() && !TaskManager.isAllTaskDone()) {
                    NewcomerWithdrawalDialog(requireActivity(),
                        channel,
                        {
                            onGetMoreCoinClick {
                                it.dismiss()
                            }
                        }).show()
                } else {
                    WithdrawalSuccessDialog(requireActivity(), item.amount).show()
                }
                // 刷新用户信息
                UserManager.requestUserInfo()
                // The success count is kept in AppPrefs, and tx_1 through tx_10 are reported only
                // for the first ten successes. For example, a stored 9 becomes 10 and reports
                // tx_10, while a stored 10 becomes 11 and reports nothing.
                var withdrawalCount = AppPrefs.getInt("action_withdrawal_count") + 1
                //tx_n
                AppPrefs.putInt("action_withdrawal_count", withdrawalCount)
                if (withdrawalCount <= 10) {
                    EventReporter.report("tx_$withdrawalCount")
                }
                // Keeps a running total of item.amount over all successful withdrawals;
                // reportAlreadyWithdrawalAmount compares this total with its thresholds.
                var withdrawalAmount = AppPrefs.getWithdrawalAmount()
                withdrawalAmount += item.amount
                AppPrefs.setWithdrawalAmount(withdrawalAmount)
                reportAlreadyWithdrawalAmount(withdrawalAmount)
                FunReportSdk.b().k(
                    "tx_succ",
                    item.amount.formatAmount().toDouble(),
                    FunReportSdk.PaymentCurrency.CNY)
                AdHelper.preloadAds()
            } else {
                // The error code picks the title: H4026 and H4028 each get their own title with a
                // shared content text, and any other code gets the generic one. A failure that is
                // not a CoinException gives a null code, so it takes the generic branch and the
                // events below end in null, as in txx_null.
                if ((data.exceptionOrNull() as? CoinException)?.code == "H4026") {
                    showFail(
                        getString(R.string.withdrawal_error_limit),
                        getString(
                            R.string.balance_bigger_dialog_content_withdrawal,
                            getString(R.string.app_name)
                        ),
                        null,
                        null
                    )
                }else if ((data.exceptionOrNull() as? CoinException)?.code == "H4028") {
                    showFail(
                        getString(R.string.withdrawal_error_wx_limit),
                        getString(
                            R.string.balance_bigger_dialog_content_withdrawal,
                            getString(R.string.app_name)
                        ),
                        null,
                        null
                    )
                }else {
                    showFail(
                        getString(R.string.unknown_error),
                        getString(R.string.withdrawal_fail_dialog_content),
                        null,
                        null
                    )
                }
                // The withdraw_fail_ event is logged only for newcomer tiers, while the txx_ event
                // is reported for every failure.
                if (item.isNewcomer()) {
                    Analytics.onEvent("withdraw_fail_${(data.exceptionOrNull() as? CoinException)?.code}")
                }
                EventReporter.report("txx_${(data.exceptionOrNull() as? CoinException)?.code}")

                FunReportSdk.b().k(
                    "tx_fail",
                    item.amount.formatAmount().toDouble(),
                    FunReportSdk.PaymentCurrency.CNY)
                AdHelper.preloadAds()
            }
        }
    }

    //金币提现
    private suspend fun doCoinWithdrawal(orderId: String, channel: Int): Result<Boolean> =
        suspendCancellableCoroutine { continuation ->
            ApiManager.getInstance().coinWithdrawal(orderId, channel, CoinWithdrawalCallback(continuation))
        }

    //现金提现
    private suspend fun doRedWithdrawal(orderId: String, channel: Int): Result<Boolean> {
        // Posts the tier code and channel as a JSON body. Success needs a non-null response whose
        // isSuccess is true. A null response becomes a CoinException with status 0 and a null
        // code.
        val response = apiService()
            .redWithdrawal(toJsonBody(mapOf("code" to orderId, "channel" to channel)))
            .awaitResult()
        return if (response?.isSuccess == true) {
            Result.success(true)
        } else {
            Result.failure(CoinException(response?.error?.status ?: 0, response?.error?.code))
        }
    }

    /**
     * Each button is enabled only while its list has a selection. Called at view setup and from
     * each adapter callback.
     */
    fun updateWithdrawalBtn() {
        mBinding.apply {
            withdrawalRed.isEnabled = mWithdrawalRedItem != null
            withdrawalCoin.isEnabled = mWithdrawalCoinItem != null
        }
    }

    /**
     * The account counts as bound only when both account and name are non-blank; otherwise the
     * placeholder label is shown, and the withdrawal checks compare against it. The button opens
     * the input dialog, prefilled when bound. This runs from the user observer, so a successful
     * bind shows up here after requestUserInfo.
     */
    private fun updateAlipay(alipayAccount: String?, alipayTrueName: String?) {
        mBinding.apply {
            if (alipayAccount.isNullOrBlank() || alipayTrueName.isNullOrBlank()) {
                aliPayAccount.text = getString(R.string.please_bind_alipay_account)
                aliPayBtn.text = getString(R.string.go_bind)
                aliPayBtn.setOnClickListener {
                    showInputAliPayDialog("", "")
                }
            } else {
                aliPayAccount.text = alipayAccount
                aliPayBtn.text = getString(R.string.update_alipay)
                aliPayBtn.setOnClickListener {
                    showInputAliPayDialog(alipayAccount, alipayTrueName)
                }
            }
        }
    }

    /**
     * First step of binding; empty arguments leave the fields blank. Confirm keeps the dialog open
     * with a toast while either field is empty, and otherwise opens the confirmation dialog and
     * closes this one.
     */
    private fun showInputAliPayDialog(alipayAccount: String, alipayTrueName: String) {
        val dialog = AliPayAccountDialog(requireActivity(), true)
        dialog.setTitleText(getString(R.string.input_ali_pay_account_name))
        if (alipayAccount.isNotEmpty()) {
            dialog.setAccount(alipayAccount)
        }
        if (alipayTrueName.isNotEmpty()) {
            dialog.setName(alipayTrueName)
        }
        dialog.setOnConfirmClick {
            // The confirm handler receives the dialog, which is cast back here so its fields can
            // be read.
            val input = it as AliPayAccountDialog
            if (input.accountText().isEmpty()) {
                showToast(getString(R.string.plz_input_aliPay_account))
                return@setOnConfirmClick
            }
            if (input.nameText().isEmpty()) {
                showToast(getString(R.string.plz_input_aliPay_name))
                return@setOnConfirmClick
            }
            showConfirmAliPayDialog(input.accountText(), input.nameText())
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Second step of binding. Modify reopens the input dialog with the values kept. Confirm sends
     * bindAliPay, and the dialog closes only on success, after user info is requested so
     * updateAlipay shows the new account; on failure it stays open with a toast.
     */
    private fun showConfirmAliPayDialog(account: String, name: String) {
        AliPayAccountDialog(requireActivity(), false)
            .apply {
                setTitleText(getString(R.string.confirm_receipt_account))
                setAccount(account)
                setName(name)
                setOnModifyClick {
                    showInputAliPayDialog(account, name)
                    it.dismiss()
                }
                setOnConfirmClick {
                    ApiManager.getInstance().bindAliPay(account, name, object : RequestCallback<Boolean> {
                        override fun onFailure(message: ErrorMessage) {
                            showToast(getString(R.string.save_fail))
                        }

                        override fun onSuccess(result: Boolean) {
                            showToast(getString(R.string.save_success))
                            UserManager.requestUserInfo()
                            it.dismiss()
                        }

                        override fun onMessage(msg: String) {}
                    })
                }
            }.show()
    }

    /**
     * Shown when a withdrawal needs a bound account. Its button opens an empty input dialog and
     * closes this one.
     */
    private fun showNoAliPayAccountDialog() {
        ConfirmDialog(requireActivity()).apply {
            setTitleText(getString(R.string.plz_input_aliPay_account))
            setConfirmButton(getString(R.string.sure)) {
                showInputAliPayDialog("", "")
                this.dismiss()
            }
        }.show()
    }

    /**
     * Starts two device checks and, for each, calls FunReportSdk with a pass or reject tag and a
     * zero amount. verifySm passes only on level 0, and verifyAt passes only on the string PASS.
     * Nothing in the withdrawal flow reads these results.
     */
    private fun reportDeviceCheck() {
        DeviceCheckUtils.verifySm { level ->
            if (level == 0) {
                FunReportSdk.b().k(
                    "tx_sm_pass",
                    0.0,
                    FunReportSdk.PaymentCurrency.CNY)
            } else {
                FunReportSdk.b().k(
                    "tx_sm_reject",
                    0.0,
                    FunReportSdk.PaymentCurrency.CNY)
            }
        }

        DeviceCheckUtils.verifyAt { result ->
            if (result == "PASS") {
                FunReportSdk.b().k(
                    "tx_at_pass",
                    0.0,
                    FunReportSdk.PaymentCurrency.CNY)
            } else {
                FunReportSdk.b().k(
                    "tx_at_reject",
                    0.0,
                    FunReportSdk.PaymentCurrency.CNY)
            }
        }
    }

    // Shows the withdrawal condition and progress of the selected cash amount
    private fun onRedItemSelected(item: AmountItem) {
        // The first matching rule wins: a videoCount above 0 shows required versus watched videos,
        // then a requiredDays above 0 shows the day condition, and any other tier shows the tier
        // amount against the current balance.
        mBinding.redBagCondition.isVisible = true
        if (item.videoCount() > 0) {
            mBinding.redBagConditionDesc.text =
                getString(R.string.red_bag_condition_task, item.videoCount(), TaskManager.watchedVideoCount())
        } else if (item.requiredDays > 0) {
            // The continuous sign-in text appears only when sign days are required and the cash
            // balance is strictly greater than the tier amount. Otherwise the
            // day count is shown.
            if (item.requiredSignDays > 0 && UserManager.getRedBagValue() > item.amount) {
                mBinding.redBagConditionDesc.text =
                    getString(R.string.red_bag_condition_continuous, item.requiredSignDays, UserManager.signDays())
            } else {
                mBinding.redBagConditionDesc.text =
                    getString(R.string.red_bag_condition_days, item.requiredDays, item.finishedDays)
            }
        } else {
            mBinding.redBagConditionDesc.text = getString(
                R.string.red_bag_condition_balance,
                item.amount.formatAmount(),
                UserManager.getRedBagValue().formatAmount()
            )
        }
        // The bar takes progress() through toInt, so a fractional value such as 45.7 becomes 45,
        // while the label uses format() on the same value.
        mBinding.redBagProgress.progress = item.progress().toInt()
        mBinding.redBagProgressValue.text = "${item.progress().format()}%"
    }

    /**
     * Every caller passes null for onClick, so the button always posts SwitchTabEvent, and a null
     * buttonText falls back to continue_get_reward. With a non-null onClick, invoke returns Unit
     * and the elvis branch is skipped.
     */
    private fun showFail(text: String, content: String?, buttonText: String?, onClick: (() -> Unit)?) {
        val dialog = ConfirmDialog(requireActivity())
        dialog.setTitleText(text)
        content?.let { dialog.setMessage(it) }
        dialog.setConfirmButton(buttonText ?: getString(R.string.continue_get_reward)) {
            Analytics.onEvent("withdraw_fail_continue_click")
            onClick?.invoke() ?: FlowBus.post(SwitchTabEvent)
        }
        dialog.show()
    }

    /**
     * Reports every threshold the cumulative total has reached, not only newly crossed ones, so
     * each success repeats the earlier events. For example, a total of 160 reports the twelve tags
     * tx_y_30 through tx_y_150, and tx_y_170 is not reached.
     */
    fun reportAlreadyWithdrawalAmount(alreadyWithdrawalAmount: Long) {
        if(alreadyWithdrawalAmount >= 30L){
            EventReporter.report("tx_y_30")
        }
        if(alreadyWithdrawalAmount >= 50L){
            EventReporter.report("tx_y_50")
        }
        if(alreadyWithdrawalAmount >= 60L){
            EventReporter.report("tx_y_60")
        }
        if(alreadyWithdrawalAmount >= 70L){
            EventReporter.report("tx_y_70")
        }
        if(alreadyWithdrawalAmount >= 80L){
            EventReporter.report("tx_y_80")
        }
        if(alreadyWithdrawalAmount >= 90L){
            EventReporter.report("tx_y_90")
        }
        if(alreadyWithdrawalAmount >= 100L){
            EventReporter.report("tx_y_100")
        }
        if(alreadyWithdrawalAmount >= 110L){
            EventReporter.report("tx_y_110")
        }
        if(alreadyWithdrawalAmount >= 120L){
            EventReporter.report("tx_y_120")
        }
        if(alreadyWithdrawalAmount >= 130L){
            EventReporter.report("tx_y_130")
        }
        if(alreadyWithdrawalAmount >= 140L){
            EventReporter.report("tx_y_140")
        }
        if(alreadyWithdrawalAmount >= 150L){
            EventReporter.report("tx_y_150")
        }
        if(alreadyWithdrawalAmount >= 170L){
            EventReporter.report("tx_y_170")
        }
        if(alreadyWithdrawalAmount >= 200L){
            EventReporter.report("tx_y_200")
        }
        if(alreadyWithdrawalAmount >= 250L){
            EventReporter.report("tx_y_250")
        }
        if(alreadyWithdrawalAmount >= 300L){
            EventReporter.report("tx_y_300")
        }
        if(alreadyWithdrawalAmount >= 350L){
            EventReporter.report("tx_y_350")
        }
        if(alreadyWithdrawalAmount >= 400L){
            EventReporter.report("tx_y_400")
        }
        if(alreadyWithdrawalAmount >= 500L){
            EventReporter.report("tx_y_500")
        }
        if(alreadyWithdrawalAmount >= 600L){
            EventReporter.report("tx_y_600")
        }
        if(alreadyWithdrawalAmount >= 700L){
            EventReporter.report("tx_y_700")
        }
        if(alreadyWithdrawalAmount >= 800L){
            EventReporter.report("tx_y_800")
        }
        if(alreadyWithdrawalAmount >= 900L){
            EventReporter.report("tx_y_900")
        }
        if(alreadyWithdrawalAmount >= 1000L){
            EventReporter.report("tx_y_1000")
        }
        if(alreadyWithdrawalAmount >= 1500L){
            EventReporter.report("tx_y_1500")
        }
        if(alreadyWithdrawalAmount >= 2000L){
            EventReporter.report("tx_y_2000")
        }
    }
}
