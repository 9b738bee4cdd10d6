/*
 * An event bus over each BaseEvent's SharedFlow. post stamps every value with a sequence number
 * shared by the whole bus, and observe uses that number to tell fresh values from the replayed
 * one.
 */
package com.lorsalin.video.flowbus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * App-wide event bus. Posting never blocks and works from any thread; observers run on the main
 * thread for as long as their owner lives.
 */
object FlowBus {
    class Posted(val seq: Long, val value: Any?)

    private val counter = AtomicLong()
    /**
     * MainScope is never cancelled, so a delayed post still fires after the observers' owners are
     * gone.
     */
    private val scope = MainScope()

    /** Posts [value] for [event], after [delay] ms when it is positive. */
    fun post(event: BaseEvent, value: Any? = null, delay: Long = 0L) {
        if (delay > 0) {
            // The number is taken when the delay ends, so an observer that registers during the
            // delay still gets the value.
            scope.launch {
                delay(delay)
                event.flow.tryEmit(Posted(counter.incrementAndGet(), value))
            }
        } else {
            event.flow.tryEmit(Posted(counter.incrementAndGet(), value))
        }
    }

    internal fun observe(owner: LifecycleOwner, event: BaseEvent, sticky: Boolean, action: (Any?) -> Unit) {
        // A plain observer only gets values posted after it registered; a sticky one also gets the
        // last value posted before.
        val since = if (sticky) 0L else counter.get()
        // Collection runs in lifecycleScope, so actions also run while the owner is stopped, and
        // collection ends when the owner is destroyed.
        owner.lifecycleScope.launch {
            event.flow.filter { it.seq > since }.collect { action(it.value) }
        }
    }
}

fun observeEvent(owner: LifecycleOwner, event: BaseEvent, sticky: Boolean = false, action: (Any?) -> Unit) =
    FlowBus.observe(owner, event, sticky, action)
