/*
 * Lists the selectable transports, with AUTO alongside the concrete ones.
 */
package ru.dalmera.wgate.core

enum class TransportMethod { AUTO, TURN, WEBRTC, HYSTERIA, VLESS, AMNEZIAWG }
