/*
 * Holds the process-wide VPN status and optional message as observable StateFlows.
 */
package ru.dalmera.wgate.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Глобальное состояние VPN-подключения, доступное через StateFlow.
 */
object VpnState {

    private val _status = MutableStateFlow(VpnStatus.IDLE)
    val status: StateFlow<VpnStatus> = _status

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * Always replaces the message, so calling without msg clears it; the two flows update
     * separately.
     */
    fun set(s: VpnStatus, msg: String? = null) {
        _status.value  = s
        _message.value = msg
    }

    fun isActive() = _status.value == VpnStatus.CONNECTED
}
