/*
 * Suspending block that requests the reward for one task. On success it reports the amount, posts
 * a reward event built from the result and signals true; otherwise it shows a network-error toast
 * and signals false.
 */
package com.lorsalin.video.dialog

import api.RewardResult
import api.request.RewardRequest
import com.lorsalin.video.R
import com.lorsalin.video.common.showToast
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.net.EventReporter
import kotlinx.coroutines.CoroutineScope

internal class RewardedVideoTask(
    private val task: AppTask,
    private val listener: BoxDialog?,
    private val tag: String?,
    private val callback: BoxDialogListener
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = RewardRequest()
        request.taskId = task.id
        val result: RewardResult? = RewardImpl.requestReward(request)
        // A null result counts as failure, and nothing is signalled if onResult is null.
        if (result != null) {
            EventReporter.report(result.amount)
            FlowBus.post(GotRedAndCoinEvent, AppReward.from(result))
            callback.onResult?.invoke(true)
        } else {
            showToast(R.string.network_error)
            callback.onResult?.invoke(false)
        }
    }

}
