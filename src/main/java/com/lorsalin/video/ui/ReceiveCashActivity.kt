/*
 * Shows the user's balance, a four-column grid of cash rewards, a countdown to the next whole hour
 * and a broadcast carousel. onCreate reads the intent extras, wires the app bar, rule dialog and
 * adapter, then initData asks TaskManager for tasks and observes rewardTask. Each non-null task
 * restarts the countdown from its server time and refills the grid. Countdown ticks advance the
 * carousel about every three seconds, and when it finishes tasks are requested again, so the cycle
 * repeats. A reward event refreshes the balance and shows a reward ad two seconds later.
 */
package com.lorsalin.video.ui

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.lorsalin.video.App
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.CountDownHelper
import com.lorsalin.video.common.showBalance
import com.lorsalin.video.databinding.ActivityReceiveCashBinding
import com.lorsalin.video.dialog.RuleDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.GotRedAndCoinSingleEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.getMainHandler
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.ui.adapter.CashRedAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class ReceiveCashActivity : BaseActivity() {

    private val mBinding: ActivityReceiveCashBinding by lazy { ActivityReceiveCashBinding.inflate(layoutInflater) }

    private var mAdapter: CashRedAdapter? = null

    private var isFromOut = false

    private var appReward: AppReward? = null

    /**
     * Remaining-time value at the last carousel advance; countDown compares each tick against it.
     */
    private var mLastBroadcastTime = 0L

    init {
        // Only AppReward payloads are handled; any other event payload is ignored.
        observeEvent(this, GotRedAndCoinSingleEvent) {
            if (it is AppReward) {
                showBalance(this@ReceiveCashActivity, it.coin, it.cash, mBinding.balance)
                getMainHandler().postDelayed({
                    AdHelper.showRewardAd(this@ReceiveCashActivity)
                }, 2000)
            }
        }
    }

    private fun countDown(ms: Long) {
        // Cancelling first keeps a single countdown running when a new task arrives and handleData
        // calls this again.
        mCountDownJob?.cancel()

        mCountDownJob = CountDownHelper.startCountDown(this@ReceiveCashActivity, ms, 1000L,
            onTick = {
                mBinding.countDown.time = it
                CountDownHelper.tickFlow.tryEmit(it)

                val subTime = abs(it - mLastBroadcastTime)
                if (subTime >= 3000) {
                    // Ticks count down, so the difference is negative and abs is taken; e.g. a
                    // last value of 60000 and a tick of 57000 give 3000 and advance. Because the
                    // field starts at 0, the first tick of 3000 or more advances at once.
                    mBinding.carouse.next()
                    mLastBroadcastTime = it

                }
            }, onFinish = {
                TaskManager.requestTasks()
            })
    }

    private var mCountDownJob: Job? = null

    private fun handleData(task: AppTask) {
        val endTime = task.serverTime

        launchCountDown(endTime)

        // A null reward list becomes empty, so the grid is cleared rather than keeping the old
        // items.
        val redList = task.rewardList ?: mutableListOf()

        mAdapter?.setData(redList)
    }

    private fun initData() {
        appReward?.apply {
            showBalance(this@ReceiveCashActivity, coin, cash, mBinding.balance)
        }

        TaskManager.requestTasks()

        // Null values are skipped, leaving the current countdown and grid untouched.
        TaskManager.rewardTask.observe(this) {
            if (it == null) {
                return@observe
            }
            handleData(it)
        }


        // The carousel is only made visible when the broadcast call returns non-null data.
        lifecycleScope.launch {
            apiService().fetchUserBroadcast().awaitData()?.let { dataList ->
                mBinding.carouse.isVisible = true
                val dataList = dataList.toList()
                mBinding.carouse.setData(dataList)
            }
        }
    }

    private fun launchCountDown(time: Long) {
        val expireDate = Date(time)
        val c = Calendar.getInstance()
        c.time = expireDate

        // Adding an hour and zeroing minutes, seconds and milliseconds rounds up to the next hour
        // in the default time zone; e.g. 10:25:30.500 becomes 11:00:00.000, giving 34 min 29.5 s,
        // and exactly 10:00:00.000 gives a full hour.
        c.add(Calendar.HOUR, 1)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)

        val countDownTime = c.time.time - time
        if (countDownTime > 0) {
            countDown(countDownTime)
        }
    }


    override fun onBackPressed() {
        // When opened from outside, back leads to the main screen: splash if the app has no main
        // activity, otherwise MainActivity; this screen then finishes.
        if (isFromOut) {
            val mainActivity = App.instance.mainActivity
            if (mainActivity == null) {
                startActivity(Intent(this, SplashActivity::class.java))
            } else {
                MainActivity.launch(this)
            }
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_DD0000)


        setContentView(mBinding.root)

        isFromOut = intent.getBooleanExtra(FROM_OUT, false)
        // Null when start was called without a reward.
        appReward = intent.getSerializableExtra(REWARD) as AppReward?

        // 分析事件
        Analytics.onEvent("point_re_p_show")

        // 收起时给余额栏加背景色
        mBinding.appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (abs(verticalOffset) < 10) {
                mBinding.balance.setBackgroundColor(Color.TRANSPARENT)
            } else {
                mBinding.balance.setBackgroundColor(ContextCompat.getColor(this, R.color.color_DD0000))
            }
        })

        // 点击规则
        mBinding.ruleEntry.setOnClickListener {
            Analytics.onEvent("point_re_rule_click")
            val ruleInfo = getString(R.string.receive_rule)
            val d = RuleDialog(this@ReceiveCashActivity, ruleInfo, onOK = {
                it.dismiss()
            }, onDismiss = {
            })
            d.setTitleText(R.string.flow_how, 0)
            d.showWithEvent("point_rule_dialog_show")
        }


        mBinding.rewardRecycler.layoutManager = GridLayoutManager(this, 4)
        mAdapter = CashRedAdapter(this) { from, to ->
            if (to < 0) {
                return@CashRedAdapter
            }

            runCatching {
                // Holders are null for items that are not laid out, so the scroll is skipped
                // instead of failing; runCatching swallows any other error.
                val fromHolder = mBinding.rewardRecycler.findViewHolderForAdapterPosition(from) ?: return@CashRedAdapter
                val toHolder = mBinding.rewardRecycler.findViewHolderForAdapterPosition(to) ?: return@CashRedAdapter

                val from = fromHolder.itemView
                val to = toHolder.itemView
                // Scroll distance is the vertical gap between the two items, e.g. tops of 600 and
                // 200 give 400 px.
                val dValue = to.top - from.top

                // 移动
                mBinding.rewardRecycler.apply {
                    // A non-touch nested scroll is started so a nested-scrolling parent is
                    // notified of the programmatic scroll.
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH)
                    smoothScrollBy(0, dValue)
                }
            }

        }

        mBinding.rewardRecycler.adapter = mAdapter

        // Runs after the adapter is set; before that, mAdapter?.setData in handleData would do
        // nothing.
        initData()
    }

    companion object {
        /**
         * Extra keys shared by start and onCreate.
         */
        const val FROM_OUT = "from_out"
        const val REWARD = "reward"

        @JvmStatic
        fun start(context: Context, fromOut: Boolean? = false, reward: AppReward? = null) {
            val i = Intent(context, ReceiveCashActivity::class.java)
            i.putExtra(FROM_OUT, fromOut)
            i.putExtra(REWARD, reward)
            context.startActivity(i)
        }

    }
}
