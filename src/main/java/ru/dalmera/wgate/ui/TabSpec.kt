/*
 * A tab label with its ConnectionMode and an enabled flag; equality compares all three.
 */
package ru.dalmera.wgate.ui

internal data class TabSpec(val label: String, val mode: ConnectionMode, val enabled: Boolean)
