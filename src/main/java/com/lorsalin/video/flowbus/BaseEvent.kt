/*
 * Storage for each event, which FlowBus emits into and reads from.
 */
package com.lorsalin.video.flowbus

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * An event key. Each event keeps its own stream; the last posted value is replayed to sticky
 * observers.
 */
abstract class BaseEvent {
    /**
     * Replays one value and buffers 64 more. When the buffer is full, tryEmit drops the oldest
     * value instead of failing.
     */
    internal val flow = MutableSharedFlow<FlowBus.Posted>(1, 64, BufferOverflow.DROP_OLDEST)
}
