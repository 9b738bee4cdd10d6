/*
 * Runs a countdown in a LifecycleOwner's scope. startCountDown builds a flow that emits numbers
 * from startNumber downward by step and passes each to onTick. It calls onFinish when the flow
 * ends other than by cancellation, and the returned Job can stop it early.
 */
package com.lorsalin.video.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

object CountDownHelper {

    /**
     * New collectors get the latest value, and emitters drop the oldest buffered value instead of
     * suspending.
     */
    val tickFlow = MutableSharedFlow<Long>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun startCountDown(
        lifecycleOwner: LifecycleOwner,
        startNumber: Long,
        step: Long,
        onTick: (tick: Long) -> Unit,
        onFinish: (() -> Unit)? = null
    ): Job {
        return lifecycleOwner.lifecycleScope.launch {
            flow {
                //检查step
                require(step > 0) { "Step must be positive, was: $step." }
                var number = startNumber
                // For startNumber 10 and step 3 this yields 10, 7, 4, 1, so last is 1. A negative
                // startNumber gives an empty range and no ticks.
                val progression = (number downTo 0 step step)
                if (progression.isEmpty()) return@flow
                val last = progression.last
                while (true) {
                    val backup = number - step
                    emit(number)
                    // Ticks come step milliseconds apart.
                    delay(step)
                    if (number == last) break
                    number = backup
                }
            }.onEach {
                onTick.invoke(it)
            }.onCompletion {
                // 不是取消异常就执行回调
                if (it !is CancellationException) {
                    // This also runs after a rejected step or an empty range.
                    onFinish?.invoke()
                }
            }.collect()
        }
    }
}
