/*
 * Short accessors that forward to the WP values, re-read on every access.
 */
package ru.dalmera.wgate.ui

object Pal {
    val bg get() = WPBg
    val accent get() = WPAccent
    val text get() = WPText
    val muted get() = WPTextMuted
}
