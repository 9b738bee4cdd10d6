/*
 * Suspending block that feeds every tick of the shared countdown flow to a collector bound to the
 * given dialog.
 */
package com.lorsalin.video.dialog

import com.lorsalin.video.common.CountDownHelper
import kotlinx.coroutines.CoroutineScope

internal class CircleRewardFinishCountDown(private val dialog: CircleRewardFinishDialog) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CountDownHelper.tickFlow.collect(CircleRewardFinishCollector(dialog))
    }
}
