/*
 * Drives a once-a-second tick in a lifecycle owner's coroutine scope and forwards each tick to one
 * shared listener. Only one job exists at a time. The listener is set separately and can be
 * swapped or cleared while the job runs.
 */
package com.lorsalin.video

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Counts watching time while a video plays: once a second the listener gets the seconds elapsed
 * since the previous tick (the unit of the circle duration).
 */
object CountDownManager {
    interface OnTickListener {
        fun onCountTick(tick: Long)
    }

    private var listener: OnTickListener? = null
    private var job: Job? = null

    fun setTickListener(listener: OnTickListener?) {
        this.listener = listener
    }

    /** Starts counting in the owner's scope; a count already running is replaced. */
    fun startCountDown(owner: LifecycleOwner) {
        job?.cancel()
        // Bound to the owner's lifecycle scope, the loop also ends when that owner is destroyed,
        // even without stopCountDown.
        job = owner.lifecycleScope.launch {
            while (isActive) {
                // The delay comes before the tick, so the first call arrives one second after
                // start.
                delay(1000L)
                listener?.onCountTick(1L)
            }
        }
    }

    fun stopCountDown(owner: LifecycleOwner) {
        job?.cancel()
        job = null
    }
}
