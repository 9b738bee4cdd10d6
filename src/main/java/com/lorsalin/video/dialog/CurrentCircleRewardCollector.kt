/*
 * Writes each emitted count-down value straight into the time of the countDown view, keeping no
 * state of its own.
 */
package com.lorsalin.video.dialog

import kotlinx.coroutines.flow.FlowCollector

/** Hands each tick of the time-reward count-down to the dialog's count-down view. */
class CurrentCircleRewardCollector(private val dialog: CurrentCircleRewardDialog) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        dialog.countDownBinding.countDown.time = value
    }
}
