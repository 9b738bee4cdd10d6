/*
 * Lists invited users, each row showing three reward tiers with an amount, a claim button and a
 * shared progress bar. setData keeps the whole list in mTempList but shows only the first three
 * entries until expandList swaps the full list in. Each bind reads the user's three InviteReward
 * entries by index and passes the same three to setProgress, setRedAmount and setBtnStatus, then
 * wires each tier's button. Tapping a claimable tier runs getRewardDialog, which plays a rewarded
 * ad and, once it pays out, posts the claim, credits the returned coin and calls back onBtnClick.
 */
package com.lorsalin.video.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardAdListener
import com.lorsalin.video.common.formatAmount
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.LayoutIncomeItemBinding
import com.lorsalin.video.dialog.CoinDialog
import com.lorsalin.video.net.awaitBody
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import kotlinx.coroutines.launch
import invite.InviteReward
import invite.InviteUser
import analytics.Analytics

class InviteAdapter(private val context: Context, private val onBtnClick: () -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<LayoutIncomeItemBinding>>() {

    /**
     * Values of InviteReward.status as this adapter reads them: CANNOT shows a tier as not
     * reached, CAN as ready to claim and GET as already claimed.
     */
    companion object {
        const val CANNOT = 0
        const val CAN = 1
        const val GET = 2
    }

    /**
     * Rows currently on screen; getItemCount and onBindViewHolder read only this list.
     */
    private val mInviteUserList: MutableList<InviteUser> = mutableListOf()
    /**
     * Full copy of the last setData input, kept so expandList can show every user after the
     * visible list was cut to three.
     */
    private val mTempList: MutableList<InviteUser> = mutableListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<InviteUser>?) {
        // Cleared first so a null argument leaves both lists empty rather than keeping the
        // previous users.
        mTempList.clear()
        if (data != null) {
            mTempList.addAll(data)
        }
        val listData = mutableListOf<InviteUser>()
        // With five users, for example, rows 0 to 2 are shown and the other two wait in mTempList
        // until expandList is called.
        if (mTempList.size > 3) {
            // 截取前三个
            listData.addAll(mTempList.subList(0, 3))
        } else {
            listData.addAll(mTempList)
        }
        mInviteUserList.clear()
        mInviteUserList.addAll(listData)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun expandList() {
        // Replaces the visible rows with everything from the last setData; calling it before any
        // setData shows nothing, and calling it twice just rebuilds the same full list.
        mInviteUserList.clear()
        mInviteUserList.addAll(mTempList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: BaseViewHolderWithBinding<LayoutIncomeItemBinding>,
        position: Int
    ) {
        val binding = holder.binding
        val user = mInviteUserList[position]
        Glide.with(context).load(user.avatar).into(binding.avatar)
        binding.nickname.text = user.nickname
        // Slot 0 is the left tier, 1 the center and 2 the right; the same three objects drive the
        // progress bar, amounts, buttons and click handlers for this row.
        val rewardList = user.invitationRewardList
        val thirdReward = rewardList?.get(2)
        val secondReward = rewardList?.get(1)
        val firstReward = rewardList?.get(0)
        setProgress(binding, firstReward, secondReward, thirdReward)
        setRedAmount(binding, firstReward, secondReward, thirdReward)
        setBtnStatus(binding, firstReward, secondReward, thirdReward)
        // Listeners are set again on every bind so a recycled holder always acts on the user now
        // in this row; only a CAN tier starts the ad, so taps on unreached or claimed tiers do
        // nothing, and a missing invitationId is sent as 0.
        binding.leftStatus.setOnClickListener {//第一个领取按钮
            if (firstReward != null && firstReward.status == CAN) {
                getRewardDialog(firstReward, user.invitationId ?: 0L, 1)
            }
        }
        binding.centerStatus.setOnClickListener {//第二个领取按钮
            if (secondReward != null && secondReward.status == CAN) {
                getRewardDialog(secondReward, user.invitationId ?: 0L, 2)
            }
        }
        binding.rightStatus.setOnClickListener {//第三个领取按钮
            if (thirdReward != null && thirdReward.status == CAN) {
                getRewardDialog(thirdReward, user.invitationId ?: 0L, 3)
            }
        }
    }

    private fun setRedAmount(
        binding: LayoutIncomeItemBinding, firstReward: InviteReward?,
        secondReward: InviteReward?, thirdReward: InviteReward?
    ) {
        // Each amount is the tier's price run through formatAmount with a ¥ prefix.
        val first = firstReward?.price?.formatAmount()
        binding.leftAmount.text = "¥${first}"

        val second = secondReward?.price?.formatAmount()
        binding.centerAmount.text = "¥${second}"

        val third = thirdReward?.price?.formatAmount()
        binding.rightAmount.text = "¥${third}"
    }

    private fun setProgress(
        binding: LayoutIncomeItemBinding, firstReward: InviteReward?,
        secondReward: InviteReward?, thirdReward: InviteReward?
    ) {
        // Progress follows the highest tier that is CAN or GET, checked from the third down: 100
        // for the third, 60 for the second, 10 for the first, otherwise 0. For example, first GET,
        // second CAN and third CANNOT gives 60.
        val progress = if (thirdReward?.status == GET || thirdReward?.status == CAN) {
            100
        } else if (secondReward?.status == GET || secondReward?.status == CAN) {
            60
        } else if (firstReward?.status == GET || firstReward?.status == CAN) {
            10
        } else {
            0
        }
        // Max is set to 100 on every bind so the fixed steps above read as percentages of the bar.
        binding.progressBar.setMaxProgress(100f)
        binding.progressBar.setProgress(progress)
    }

    @SuppressLint("SetTextI18n")
    private fun setBtnStatus(
        binding: LayoutIncomeItemBinding, firstReward: InviteReward?,
        secondReward: InviteReward?, thirdReward: InviteReward?
    ) {
        // Each tier's status maps to one of three looks: claimed hides the dot, shows the done
        // mark and greys the button; claimable shows the dot with the highlighted button
        // background; not reached shows the dot with grey text and no background.
        val firstStatus = firstReward?.status
        if (firstStatus == GET) {
            // 设置第一个按钮为已获得
            binding.leftDot.isVisible = false
            binding.leftDone.isVisible = true
            binding.leftStatus.text = "已获得"
            binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.leftStatus.setBackgroundResource(R.drawable.bg_dialog_gray)
        } else if (firstStatus == CAN) {
            // 可以领取，设置为待领奖
            binding.leftDot.isVisible = true
            binding.leftDone.isVisible = false
            binding.leftStatus.text = "待领奖"
            binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.right_color))
            binding.leftStatus.setBackgroundResource(R.drawable.bg_reward_btn)
        } else if (firstStatus == CANNOT) {
            // 不能领取，设置为未达成
            binding.leftDot.isVisible = true
            binding.leftDone.isVisible = false
            binding.leftStatus.text = "未达成"
            binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.leftStatus.setBackgroundResource(0) // 清除背景
        }
        val secondStatus = secondReward?.status
        if (secondStatus == GET) {
            // 设置第二个按钮为已获得
            binding.centerDot.isVisible = false
            binding.centerDone.isVisible = true
            binding.centerStatus.text = "已获得"
            binding.centerStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.centerStatus.setBackgroundResource(R.drawable.bg_dialog_gray)
        } else if (secondStatus == CAN) {
            // 可以领取，设置为待领奖
            binding.centerDot.isVisible = true
            binding.centerDone.isVisible = false
            binding.centerStatus.text = "待领奖"
            binding.centerStatus.setTextColor(ContextCompat.getColor(context, R.color.right_color))
            binding.centerStatus.setBackgroundResource(R.drawable.bg_reward_btn)
        } else if (secondStatus == CANNOT) {
            // 不能领取，设置为未达成
            binding.centerDot.isVisible = true
            binding.centerDone.isVisible = false
            binding.centerStatus.text = "未达成"
            binding.centerStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.centerStatus.setBackgroundResource(0) // 清除背景
        }
        val thirdStatus = thirdReward?.status
        if (thirdStatus == GET) {
            // 设置第三个按钮为已获得
            binding.rightDot.isVisible = false
            binding.rightDone.isVisible = true
            binding.rightStatus.text = "已获得"
            binding.rightStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.rightStatus.setBackgroundResource(R.drawable.bg_dialog_gray)
        } else if (thirdStatus == CAN) {
            // 可以领取，设置为待领奖
            binding.rightDot.isVisible = true
            binding.rightDone.isVisible = false
            binding.rightStatus.text = "待领奖"
            binding.rightStatus.setTextColor(ContextCompat.getColor(context, R.color.right_color))
            binding.rightStatus.setBackgroundResource(R.drawable.bg_reward_btn)
        } else if (thirdStatus == CANNOT) {
            // 不能领取，设置为未达成
            binding.rightDot.isVisible = true
            binding.rightDone.isVisible = false
            binding.rightStatus.text = "未达成"
            binding.rightStatus.setTextColor(ContextCompat.getColor(context, R.color.white60))
            binding.rightStatus.setBackgroundResource(0) // 清除背景
        }

    }

    override fun getItemCount(): Int {
        return mInviteUserList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolderWithBinding<LayoutIncomeItemBinding> {
        // Inflated with attachToRoot false because RecyclerView adds the item view to the parent
        // itself.
        val binding =
            LayoutIncomeItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return BaseViewHolderWithBinding(binding, null)
    }

    /**
     * Plays a rewarded ad first and claims the tier only after onRewarded. [tier] (1 to 3) ends up
     * in the analytics event name.
     */
    fun getRewardDialog(
        inviteReward: InviteReward,
        invitationId: Long,
        tier: Int
    ): Unit {
        // The context must be an Activity for the ad and a BaseActivity for the coroutine scope;
        // the claim request is sent only from onRewardedVideo, so an ad that errors out claims
        // nothing.
        AdHelper.showRewardAd(context as Activity, object : RewardAdListener() {
            override fun onRewardedVideo(adId: String, rewarded: Boolean, tid: String) {
                super.onRewardedVideo(adId, rewarded, tid)
                (context as BaseActivity).lifecycleScope.launch {
                    // The request body carries the invitation id, the tier's price and its
                    // invitationEventId, serialized by toJsonBody.
                    val data = mapOf(
                        "invitationId" to invitationId,
                        "price" to inviteReward.price,
                        "invitationEventId" to inviteReward.invitationEventId
                    )
                    // awaitBody suspends until the response arrives and yields the coin amount; a
                    // null result takes the failure toast branch.
                    val coin = apiService().postReward(toJsonBody(data))
                        .awaitBody()
                    if (coin != null) {
                        // On success the coin is reported and added to the user's balance and
                        // TaskManager.hideDvgTasks runs before onBtnClick lets the owner react;
                        // then the tier-specific event is logged and the coin dialog is shown.
                        EventReporter.report(coin)
                        UserManager.addCoin(coin)
                        TaskManager.hideDvgTasks()
                        onBtnClick.invoke()
                        // For example, tier 2 logs "invi_rev_get_s_2".
                        Analytics.onEvent("invi_rev_get_s_${tier}")
                        CoinDialog(activity, coin).show()
                    } else showToast(R.string.receiving_failed)
                }
            }


            // Ad load or play errors only show a toast; no claim request is made.
            override fun onAdError(error: String) {
                super.onAdError(error)
                showToast(R.string.ad_failed_to_load)
            }
        })
    }

    /**
     * Cast when the adapter is constructed, so a context that is not a BaseActivity fails right
     * away with ClassCastException.
     */
    private val activity = context as BaseActivity
}
