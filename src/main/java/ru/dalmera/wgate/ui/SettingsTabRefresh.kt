/*
 * Refreshing the settings tab reloads the shared profile through AppState.
 */
package ru.dalmera.wgate.ui

import android.content.Context

internal suspend fun settingsTabRefresh(context: Context) {
    AppState.refreshProfile(context)
}
