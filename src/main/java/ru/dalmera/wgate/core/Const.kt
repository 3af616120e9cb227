/*
 * Gathers fixed values as compile-time constants: file names of the bundled native libraries,
 * relay and TURN session settings, video frame settings, a local SOCKS address and port, the
 * tunnel's address, prefix length and MTU, two DNS servers, and a session label.
 */
package ru.dalmera.wgate.core

object Const {
    const val WPROXY_BASE = "https://api.vpn-service.example"
    const val AWG_BIN = "libawg.so"
    const val WTURN_BIN = "libwturn.so"
    const val HYSTERIA_BIN = "libhysteria.so"
    const val XRAY_BIN = "libxray.so"
    const val PION_SIGNALING = 8765

    const val RELAY_MODE_TELEMOST = "telemost-headless-joiner"

    const val TURN_SESSIONS = 1
    const val TURN_CONNECT_TIMEOUT_MS = 20_000L

    const val VP8_FPS = 30
    const val VP8_BATCH = 8

    const val DISPLAY_NAME = "guest"

    const val SOCKS_HOST = "127.0.0.1"
    const val SOCKS_PORT = 1080

    const val VPN_ADDRESS = "10.111.0.2"
    const val VPN_PREFIX = 32
    const val VPN_MTU = 1280

    const val DNS_PRIMARY = "8.8.8.8"
    const val DNS_SECONDARY = "8.8.4.4"

    const val VPN_SESSION = "WGate"
}
