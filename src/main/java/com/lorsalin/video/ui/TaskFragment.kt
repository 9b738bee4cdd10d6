/*
 * Builds the task screen: a horizontal sign-in strip, a list that puts one coin-reward task above
 * the other tasks, and a reading-progress section. Data comes from TaskManager's LiveData into
 * three adapters, and a fresh request is made on every onShow. Taps lead to a rewarded ad through
 * AdHelper and then a server call (reward request or sign-in). On success TaskManager is refreshed
 * or updated and FlowBus events are posted. Completed tasks open RewardDialog with amounts from
 * getMaxReward or random fallbacks, and a one-time finger guide is laid over the window to point
 * at the first claimable sign-in day.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardAdListener
import com.lorsalin.video.common.requestReward
import com.lorsalin.video.common.dp
import com.lorsalin.video.common.showToast
import com.lorsalin.video.common.remove
import com.lorsalin.video.common.prepareGuideView
import com.lorsalin.video.databinding.FragmentTaskBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.dialog.SignRewardDialog
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.adapter.SignAdapter
import com.lorsalin.video.ui.adapter.TaskAdapter
import com.lorsalin.video.ui.adapter.TaskCoinAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.SignGuideView
import model.RewardData.RewardRequest
import model.SignInfo
import kotlinx.coroutines.launch
import analytics.Analytics

class TaskFragment : BaseFragment() {

    /**
     * Inflated once per fragment instance, so every onCreateView call returns this same root view.
     */
    private val mBinding: FragmentTaskBinding by lazy { FragmentTaskBinding.inflate(layoutInflater) }

    /**
     * Clicks on the coin row go straight to the rewarded-ad flow in getCoinReward; there is no
     * completed check here.
     */
    private val mCoinAdapter by lazy {
        TaskCoinAdapter(requireActivity(), object : TaskClickListener {
            override fun onTaskClick(appTask: AppTask) {
                getCoinReward(appTask)
            }
        })
    }

    private val mTaskAdapter by lazy {
        TaskAdapter(requireActivity(), object : TaskClickListener {
            override fun onTaskClick(appTask: AppTask) {
                if (appTask.isCompleted) { // 可领取
                    reportDone(appTask.taskCode)
                    showRewardDialog(appTask)
                } else {
                    // Not yet completed: the tap is logged and a SwitchTabEvent with no payload is
                    // posted to move the user to another tab.
                    reportNormal(appTask.taskCode)
                    FlowBus.post(SwitchTabEvent)
                }
            }
        })
    }

    private val mSignAdapter by lazy {
        SignAdapter(
            requireActivity()
        ) { item ->
            onSignTaskClicked(item)
        }
    }

    /**
     * Coin adapter first, so its single row always sits above the regular task rows in one
     * RecyclerView.
     */
    private val mAdapter by lazy {
        ConcatAdapter(mCoinAdapter, mTaskAdapter)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mBinding.root
    }

    override fun onShow() {
        super.onShow()
        // Runs each time the page becomes visible, so task and sign-in LiveData are refreshed on
        // every return to this tab.
        TaskManager.requestTasks()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The event name depends on login state at the moment the view is created, not when it is
        // shown.
        Analytics.onEvent(if (UserManager.isLoggedIn()) "task_page_show_l" else "task_page_show_u")
        mBinding.run {
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
            recyclerView.adapter = mAdapter

            signRecycler.layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
            signRecycler.adapter = mSignAdapter
            rule.setOnClickListener {
                Analytics.onEvent("sign_rule_click")
                SignRuleDialog(requireActivity()).show()
            }
        }

        // A null list means the load failed and switches to EmptyAdapter; a non-null list, even an
        // empty one, feeds both adapters.
        TaskManager.filteredTasks.observe(viewLifecycleOwner) { tasks ->
            val dataList = tasks?.toMutableList()
            if (dataList != null) {
                val dvgTask: AppTask? = dataList.find { it.taskCode == "DVG0001" }
                // The coin task is kept only while unfinished: progress 3 with limit 5 shows it,
                // while 5 of 5 gives null and hides the coin row.
                val coinTask = if (dvgTask != null && dvgTask.progress < dvgTask.limit) dvgTask else null
                mCoinAdapter.setData(coinTask, isReadApp().not())
                if (dvgTask != null) {
                    // Removed in every case, so a finished DVG0001 is never listed in the task
                    // list either. This edits a copy: the list held by filteredTasks keeps it.
                    dataList.remove(dvgTask)
                }
                // The flag is true only when no coin task was found above, so the task adapter's
                // flag is false whenever the coin row has a task.
                mTaskAdapter.setData(dataList, coinTask == null && isReadApp().not())
                // Restores the combined adapter after EmptyAdapter was installed by an earlier
                // failed load.
                if (mBinding.recyclerView.adapter != mAdapter) {
                    mBinding.recyclerView.adapter = mAdapter
                }
            } else {
                // The retry clears the adapter first, then requests tasks; the next non-null
                // emission puts mAdapter back through the check above.
                mBinding.recyclerView.adapter = EmptyAdapter {
                    mBinding.recyclerView.adapter = null
                    TaskManager.requestTasks()
                }
            }
        }

        TaskManager.signInfo.observe(viewLifecycleOwner) { signInfo ->
            if (signInfo != null) {
                mBinding.signLayout.visibility = View.VISIBLE
                mSignAdapter.setData(signInfo.items)
                val firstItem = signInfo.items?.firstOrNull()
                // Shows the first item's day, or 0 when the item list is null or empty.
                mBinding.signDay.text = (firstItem?.day ?: 0).toString()
                mBinding.signProgress.text = getString(
                    R.string.sign_in_days,
                    signInfo.signedDays,
                    signInfo.totalDays
                )
                // Only the first item is offered for the guide; tryShowSignGuide decides whether
                // to show or remove it.
                if (firstItem != null) tryShowSignGuide(firstItem)
            } else {
                mBinding.signLayout.visibility = View.GONE
            }
        }

        if (isReadApp()) initReadTask()
    }

    // app type compared with the novel type
    private fun isReadApp(): Boolean {
        // The two literals differ, so this returns false as written.
        return "VIDEO" == "NOVEL"
    }

    /**
     * Plays a rewarded ad, then claims the coin reward for the task with the ad token; errors and
     * a null result only show a toast.
     */
    private fun getCoinReward(task: AppTask) {
        AdHelper.showRewardAd(requireActivity(), object : RewardAdListener() {
            override fun onAdError(error: String) {
                super.onAdError(error)
                showToast(R.string.ad_load_failed)
            }

            override fun onRewardedVideo(
                adId: String,
                rewarded: Boolean,
                tid: String
            ) {
                super.onRewardedVideo(adId, rewarded, tid)

                lifecycleScope.launch {
                    val rewardRequest = RewardRequest().apply {
                        taskCode = task.taskCode
                        redAmount = adRedAmount
                        adToken = tid
                        onlyRedAmount = adOnlyRedAmount
                        coinAmount = adCoinAmount
                        // For example adCoinAmount 300 and adOnlyRedAmount 180 give a diffAmount
                        // of 120.
                        diffAmount = adCoinAmount - adOnlyRedAmount
                        rewardType = 4
                    }

                    // 请求奖励
                    val result = requestReward(rewardRequest)
                    // A non-null result adds the coins locally, hides the DVG tasks and broadcasts
                    // the reward so other screens can update.
                    if (result != null) {
                        EventReporter.report(result.coin)
                        UserManager.addCoin(result.coin)
                        TaskManager.hideDvgTasks()
                        FlowBus.post(GotRedAndCoinEvent, AppReward.fromResult(result))
                    } else {
                        showToast(R.string.request_failed)
                    }
                }
            }
        })
    }

    /**
     * Wires the five reading milestones: each view gets its task from vcTasks, and the bar under
     * them is resized whenever expValue changes.
     */
    private fun initReadTask() {
        mBinding.readLayout.run {
            readGroup.visibility = View.VISIBLE
            toReadPage.setOnClickListener {
                FlowBus.post(SwitchTabEvent, "NOVEL")
            }
            val views =
                arrayOf(read1, read2, read3, read4, read5)
            views.forEach {
                it.setOnClickListener { view ->
                    (view.tag as AppTask).let {
                        if (it.isCompleted) {
                            showRewardDialog(it)
                        }
                    }
                }
            }
            TaskManager.vcTasks.observe(viewLifecycleOwner) {
                // Index i goes to views[i], so vcTasks must hold at most five tasks.
                it.forEachIndexed { index, task ->
                    views[index].setData(task)
                }
            }
            TaskManager.expValue.observe(viewLifecycleOwner) {
                // Posted so the measurements run after layout, when left, right and width of the
                // milestone views hold real values.
                root.post {
                    val tasks = TaskManager.vcTasks.value ?: emptyList()
                    if (tasks.isEmpty()) return@post
                    val target0 = tasks[0].limit
                    // Beyond the first milestone the bar ends between two milestones; up to it,
                    // the bar grows from its start toward read1.
                    if (it > target0) {
                        val i = tasks.indexOfFirst { task ->
                            it <= task.limit
                        }.coerceAtLeast(0)
                        // indexOfFirst gives -1 when exp passes every limit, and coerceAtLeast
                        // turns that into 0, so the bar is drawn full width up to read5.
                        if (i == 0) { // 进度条宽度 = read5的边缘
                            val lp = readProgress.layoutParams
                            lp.width = read5.left
                            readProgress.layoutParams = lp
                            return@post
                        }
                        val pos = arrayOf(read1, read2, read3, read4, read5)
                        val i1 = i - 1
                        val v0 = pos[i1]
                        val v1 = pos[i]
                        // With limits 10, 30, 60, 100, 150 and exp 45: i is 2, offset is 45 - 30 =
                        // 15, and the fraction is 15 / 60 = 0.25 between read2 and read3.
                        val offset = it - tasks[i1].limit
                        calculate(v0, v1, offset * 1f / tasks[i].limit)
                        return@post
                    }

                    // Distance from the bar background's left edge to the centre of read1's 30dp
                    // marker; for example exp 5 of target 10 fills half of it, and never less than
                    // 10 px.
                    val widthOfProgressParent =
                        read1.left + (read1.width - dp(30f).toInt()) / 2f - readProgressBg.left
                    val lp = readProgress.layoutParams
                    lp.width =
                        (it * widthOfProgressParent / target0).toInt().coerceAtLeast(10)
                    readProgress.layoutParams = lp
                    return@post
                }
            }
        }
    }

    /**
     * Sets the bar width to the centre of v0's marker plus offset times the gap to v1's marker. At
     * density 1 with v0 at 100..180, v1 at 240..320 and offset 0.25: width is 240 - 180 + 80 - 30
     * = 110, and the result is 27 + 180 - 25 = 182 px.
     */
    private fun calculate(v0: View, v1: View, offset: Float) {
        val width =
            v1.left - v0.right + v1.width - dp(30f).toInt()
        val lp = mBinding.readLayout.readProgress.layoutParams
        lp.width =
            (offset * width).toInt() + v0.right - (v0.width - dp(30f).toInt()) / 2
        mBinding.readLayout.readProgress.layoutParams = lp
    }

    /** 签到 */
    private fun onSignTaskClicked(signItem: SignInfo.SignItem) {
        // Only items whose isClaimable is true go on to the ad and sign-in call; the rest just show
        // a toast.
        if (signItem.isClaimable.not()) {
            showToast(R.string.sign_until)
            return
        }

        AdHelper.showRewardAd(requireActivity(), object : RewardAdListener() {
            override fun onAdError(error: String) {
                super.onAdError(error)
                showToast(R.string.ad_load_failed)
            }

            override fun onRewardedVideo(
                adId: String,
                rewarded: Boolean,
                tid: String
            ) {
                super.onRewardedVideo(adId, rewarded, tid)
                lifecycleScope.launch {
                    // The sign-in request is sent only after the ad reports a reward, with the
                    // item's day as the JSON field day.
                    val call = apiService().signIn(toJsonBody(mapOf("day" to signItem.day)))
                    val resp = call.awaitResult()

                    // A null response or one that is not a success just shows a toast; on success
                    // the refresh updates the sign strip before the dialog opens.
                    if (resp != null && resp.isSuccess) {
                        TaskManager.requestTasks()
                        SignRewardDialog(
                            requireActivity(), signItem.day, signItem.title
                        ).show()
                    } else {
                        showToast(R.string.request_failed)
                    }
                }
            }
        })
    }

    /**
     * Maps each known task code to its completed-tap analytics event; other codes log nothing.
     */
    private fun reportDone(taskCode: String) {
        when (taskCode) {
            "DVC10001" -> Analytics.onEvent("all_in_circle_1_done")
            "DVC10002" -> Analytics.onEvent("all_in_circle_3_done")
            "DVC10003" -> Analytics.onEvent("all_in_circle_5_done")
            "DVC10004" -> Analytics.onEvent("all_in_circle_8_done")
            "DVC10005" -> Analytics.onEvent("all_in_circle_10_done")
            "DVG10001" -> Analytics.onEvent("ingots_video_1_done")
            "DVG10002" -> Analytics.onEvent("ingots_video_3_done")
            "DVG10003" -> Analytics.onEvent("ingots_video_5_done")
            "DVG10004" -> Analytics.onEvent("ingots_video_8_done")
            "DVG10005" -> Analytics.onEvent("ingots_video_10_done")
            "DVR10001" -> Analytics.onEvent("get_red_10_done")
            "DVR10002" -> Analytics.onEvent("get_red_20_done")
            "DVR10003" -> Analytics.onEvent("get_red_30_done")
            "DVR10004" -> Analytics.onEvent("get_red_50_done")
            "DVR10005" -> Analytics.onEvent("get_red_100_done")
        }
    }

    /**
     * Same code table as reportDone, logging the not-completed event instead.
     */
    private fun reportNormal(taskCode: String) {
        when (taskCode) {
            "DVC10001" -> Analytics.onEvent("all_in_circle_1_un")
            "DVC10002" -> Analytics.onEvent("all_in_circle_3_un")
            "DVC10003" -> Analytics.onEvent("all_in_circle_5_un")
            "DVC10004" -> Analytics.onEvent("all_in_circle_8_un")
            "DVC10005" -> Analytics.onEvent("all_in_circle_10_un")
            "DVG10001" -> Analytics.onEvent("ingots_video_1_un")
            "DVG10002" -> Analytics.onEvent("ingots_video_3_un")
            "DVG10003" -> Analytics.onEvent("ingots_video_5_un")
            "DVG10004" -> Analytics.onEvent("ingots_video_8_un")
            "DVG10005" -> Analytics.onEvent("ingots_video_10_un")
            "DVR10001" -> Analytics.onEvent("get_red_10_un")
            "DVR10002" -> Analytics.onEvent("get_red_20_un")
            "DVR10003" -> Analytics.onEvent("get_red_30_un")
            "DVR10004" -> Analytics.onEvent("get_red_50_un")
            "DVR10005" -> Analytics.onEvent("get_red_100_un")
        }
    }

    private fun showRewardDialog(task: AppTask) {
        lifecycleScope.launch {
            // Sends the last ad's id and its eCPM truncated to an integer, or empty strings when
            // no ad info exists.
            val call = apiService().getMaxReward(
                task.taskCode,
                AdHelper.lastAdInfo?.id ?: "",
                AdHelper.lastAdInfo?.ecpm?.toInt()?.toString() ?: ""
            )
            val apiReward = call.awaitData() // 最大奖励
            // A positive rate wins; for example a rate of 0.35 gives 3500.
            val redAmount = if (task.rate > 0) {
                (task.rate * 10000).toLong()
            } else
            // 优先使用后台配置的值
                apiReward?.redAmount ?: (5000L..10000L).random() // 没有就给随机值
            // Each amount falls back on its own: a missing server field gets a random value from
            // the inclusive range, such as 160 to 210 here.
            val onlyRedAmount = apiReward?.onlyRedAmount ?: (160L..210L).random()
            val coinAmount = apiReward?.coinAmount ?: (5000L..10000L).random()

            RewardDialog(requireActivity(), task.taskCode, redAmount, onlyRedAmount, coinAmount) {
                if (it.isSuccess) {
                    // The task is marked complete only when the dialog reports a successful
                    // result.
                    TaskManager.completeTask(task)
                }
            }.setNotifyEvent(notify = true).show()
        }

    }

    /**
     * The overlay currently attached to the window decor view, kept so it can be removed when the
     * first item is no longer claimable or the guide is tapped.
     */
    private var mSignGuide: View? = null
    private fun tryShowSignGuide(firstItem: SignInfo.SignItem) {
        if (firstItem.isClaimable.not()) {
            mSignGuide?.remove()
            return
        }

        // The guide is shown at most once while this stored flag stays set.
        if (AppPrefs.getBoolean("action_sign_guide_show")) return

        // The 200 ms delay gives the sign RecyclerView time to bind position 0 before its view
        // holder is looked up.
        mBinding.signRecycler.postDelayed({
            val vh = mBinding.signRecycler.findViewHolderForAdapterPosition(0)
            // No bound view holder at position 0 means no overlay this time.
            if (vh !is BaseViewHolderWithBinding<*>) return@postDelayed

            val position = intArrayOf(0, 0)
            vh.itemView.getLocationInWindow(position)

            mSignGuide?.remove()

            val root = FrameLayout(requireActivity())
            val guide = SignGuideView(requireActivity()).apply {
                setOnClickListener { mSignGuide?.remove() }
                showAt(
                    vh.itemView, 10f
                ) {
                    // 签到
                    onSignTaskClicked(firstItem)
                }
            }
            // The guide fills the whole overlay; tapping it removes the overlay, and its showAt
            // callback runs the same sign-in flow as tapping the item.
            root.addView(guide, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            // 小手
            val imgView = ImageView(requireActivity()).apply {
                prepareGuideView()
                setImageResource(R.drawable.im_finger)
            }
            root.addView(
                imgView,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.START or Gravity.TOP
                    // Places the finger 60dp below the top of the first item in window
                    // coordinates, 60dp from the left edge.
                    topMargin = position[1] + dp(60f).toInt()
                    leftMargin = dp(60f).toInt()
                })

            // The overlay is attached to the activity's decor view, so it covers the whole window,
            // not just this fragment.
            mSignGuide = root
            (requireActivity().window.decorView as FrameLayout).addView(
                mSignGuide, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
        }, 200)
        // Written as soon as the delayed block is scheduled, so the flag is set even when that
        // block later finds no view holder.
        AppPrefs.putBoolean("action_sign_guide_show")
    }
}
