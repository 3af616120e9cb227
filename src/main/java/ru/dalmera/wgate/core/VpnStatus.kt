/*
 * Connection states passed through status callbacks and stored in VpnState.
 */
package ru.dalmera.wgate.core

enum class VpnStatus {
    IDLE,
    STARTING,
    CONNECTING,
    RELAY_READY,
    CONNECTED,
    LOST,
    FAILED,
}
