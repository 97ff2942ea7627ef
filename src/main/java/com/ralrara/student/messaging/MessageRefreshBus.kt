/*
 * Broadcasts a Unit event per new coach message. The one-slot extra buffer lets non-suspending
 * `tryEmit` succeed, and nothing is replayed to later collectors.
 */
package com.ralrara.student.messaging

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MessageRefreshBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun notifyNewMessage() {
        _events.tryEmit(Unit)
    }
}
