/*
 * Fixed set of navigation tabs, each pairing a Russian display label with a filled Material icon;
 * declaration order sets each entry's ordinal.
 */
package ru.dalmera.wgate.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Both properties are set once per entry and cannot change.
 */
enum class NavTab(
    val label: String,
    val icon: ImageVector,
) {
    Home("Главная", Icons.Default.Home),
    Servers("Услуги", Icons.Default.Storage),
    Settings("Настройки", Icons.Default.Settings),
    Support("Поддержка", Icons.Default.HelpOutline),
}
