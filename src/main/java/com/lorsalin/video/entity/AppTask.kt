/*
 * A mutable task model built from a server task by fromResponse. Screens read isAvailable and
 * isCompleted, and change the task with markCompleted and hide.
 */
package com.lorsalin.video.entity

import k8.TaskResponse
import reward.CashRewardResponse

/**
 * One task of the task lists. state 1 is in progress, 2 done (its reward claimed); progress counts
 * up to limit.
 */
class AppTask {
    var id: Long = 0L
    var taskCode: String = ""
    var title: String = ""
    var desc: String = ""
    var state: Int = 1
    var progress: Long = 0L
    /**
     * With limit 0 a task counts as completed at once, since progress 0 >= 0. Progress 3 of 5 is
     * not completed; 5 of 5 is, until state becomes 2.
     */
    var limit: Long = 0L
    var displayType: Int = 0
    var rate: Double = 0.0
    var serverTime: Long = 0L
    /**
     * fromResponse never sets this, so it stays 0 unless set afterwards.
     */
    var rewardCount: Int = 0
    var rewardList: List<CashRewardResponse.RewardItem> = emptyList()
    var isHidden: Boolean = false
        private set

    /** Still to do or to claim. */
    val isAvailable: Boolean get() = state != 2

    /** Progress has reached the limit and the reward is not claimed yet. */
    val isCompleted: Boolean get() = progress >= limit && state != 2

    /**
     * After this, both isAvailable and isCompleted read false.
     */
    fun markCompleted() {
        state = 2
    }

    fun hide() {
        isHidden = true
    }

    companion object {
        fun fromResponse(item: TaskResponse.Task) = AppTask().apply {
            id = item.id
            taskCode = item.taskCode
            title = item.title
            desc = item.desc
            state = item.state
            progress = item.progress
            limit = item.limit
            displayType = item.displayType
            rate = item.rate
            serverTime = item.serverTime
            isHidden = item.hidden
            rewardList = item.rewardList ?: emptyList()
        }
    }
}
