/*
 * Lists cash reward rounds and acts on a tap by the row's status. Statuses 0 and 6 fetch amounts
 * from the server and open a RewardDialog, 1 shows a toast, and 2 opens a
 * CurrentCircleRewardDialog. When that dialog is dismissed, locate receives the tapped position
 * and the first status-0 position. showRewardDialog casts context to both BaseActivity and
 * LifecycleOwner, so the adapter needs such an activity. A successful claim is posted on FlowBus
 * and the task list is requested again.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.ItemReceiveCashBinding
import com.lorsalin.video.dialog.CurrentCircleRewardDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinSingleEvent
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.ui.viewmodel.TaskManager
import reward.CashRewardResponse
import kotlinx.coroutines.launch

class CashRedAdapter(
    private val context: Context,
    private val locate: (Int, Int) -> Unit,
) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemReceiveCashBinding>>() {
    private var mAppCashRewards = arrayListOf<CashRewardResponse.RewardItem>()

    fun setData(list: List<CashRewardResponse.RewardItem>?) {
        mAppCashRewards.clear()
        mAppCashRewards.addAll(list.orEmpty())
        notifyDataSetChanged()
    }

    /**
     * Shows loading, fetches amounts in the activity's lifecycle scope, then hides loading and
     * builds the dialog; round is the adapter position, shown as round + 1 and passed unchanged as
     * extra.
     */
    private fun showRewardDialog(round: Int, doubleReward: Boolean) {
        (context as BaseActivity).showLoading()
        (context as LifecycleOwner).lifecycleScope.launch {
            // The last ad's id and its ecpm, truncated to Int, are sent; both become empty strings
            // when there is no lastAdInfo.
            val response =
                apiService().getMaxReward(
                    "DVT0001",
                    AdHelper.lastAdInfo?.id ?: "",
                    AdHelper.lastAdInfo?.ecpm?.toInt()?.toString() ?: ""
                )
            val reward: MaxAppReward? = response.awaitData()
            (context as BaseActivity).hideLoading()
            // If awaitData yields null, each amount falls back to a random value in its own fixed
            // range, so the dialog always has amounts to show.
            val redAmount = reward?.redAmount ?: (4000L..6000L).random()
            val onlyRedAmount = reward?.onlyRedAmount ?: (160L..210L).random()
            val coinAmount = reward?.coinAmount ?: (5000L..10000L).random()

            RewardDialog(
                context,
                "DVT0001",
                redAmount,
                onlyRedAmount,
                coinAmount,
                {
                    // Only a success result posts the event and refreshes tasks; a failure result
                    // is ignored here.
                    it.onSuccess { value ->
                        FlowBus.post(GotRedAndCoinSingleEvent, value)
                        TaskManager.requestTasks(false)
                    }
                },
            ).setRound(round + 1).setNotifyEvent(false).setTitleRes(
                if (doubleReward) R.string.double_reward_title else R.string.today_task_done
            )
                .setDesc(
                    if (doubleReward)
                        R.string.watch_ad_to_double_reward
                    else
                        null
                )
                .setMainLayout(if (doubleReward) R.string.get_double_reward else R.string.received_red)
                .setExtra(round)
                .show()
        }
    }

    override fun getItemCount(): Int {
        return mAppCashRewards.size
    }

    override fun onBindViewHolder(
        holder: BaseViewHolderWithBinding<ItemReceiveCashBinding>,
        position: Int
    ) {
        val mBinding = holder.binding
        val mData = mAppCashRewards[position]

        mBinding.rewardItem.setStatus(
            status = mData.status,
            showAmount = mData.showAmount,
            realAmount = mData.realAmount,
            nextReward = mData.nextReward
        )
        // The listener captures position and mData from this bind; setData rebinds every row, so a
        // fresh listener is set after each data change.
        mBinding.root.setOnClickListener {
            when (mData.status) {
                //已完成但未领取
                0 -> {
                    showRewardDialog(position, false)
                }
                // 已完成并已领取
                1 -> {
                    showToast(R.string.you_have_received_the_reward)
                }
                // 未完成，需要进行广告
                2 -> {
                    // The last argument is true when no row has status 0.
                    val dialog = CurrentCircleRewardDialog(
                        context,
                        mData.showAmount,
                        mData.realAmount,
                        getTargetPosition() < 0
                    ).apply {
                        setOnDismissListener {
                            // The target is computed at dismiss time and is -1 when no row has
                            // status 0.
                            locate(position, getTargetPosition())
                        }
                    }
                    dialog.show()
                }
                // Status 6 opens the same dialog flow with the double-reward title, description
                // and button text.
                6 -> {
                    showRewardDialog(position, true)
                }
            }
        }
    }

    /**
     * Gives the index of the first row with status 0, or -1 when there is none.
     */
    private fun getTargetPosition(): Int {
        return mAppCashRewards.indexOfFirst { it.status == 0 }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolderWithBinding<ItemReceiveCashBinding> {
        val mBinding =
            ItemReceiveCashBinding.inflate(LayoutInflater.from(context), parent, false)
        // Click handling is set in onBindViewHolder, not here, so each bind replaces the listener
        // with one for the current data.
        return BaseViewHolderWithBinding(mBinding)
    }
}
