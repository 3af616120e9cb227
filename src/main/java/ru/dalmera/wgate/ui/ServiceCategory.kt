/*
 * Fixed list of service kinds, each pairing a display label, a lowercase protocol key and an icon.
 * Three of the five entries share the Shield icon.
 */
package ru.dalmera.wgate.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The protocol value is the lowercase form of each entry name, while the label keeps display
 * casing such as VLESS.
 */
internal enum class ServiceCategory(val label: String, val protocol: String, val icon: ImageVector) {
    MTProto("MTProto", "mtproto", Icons.Default.Send),
    Hysteria("Hysteria", "hysteria", Icons.Default.Bolt),
    Vless("VLESS", "vless", Icons.Default.Shield),
    Amneziawg("AmneziaWG", "amneziawg", Icons.Default.Shield),
    Whitelist("Whitelist", "whitelist", Icons.Default.Shield),
}
