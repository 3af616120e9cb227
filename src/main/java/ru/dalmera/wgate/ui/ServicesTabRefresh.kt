/*
 * Refreshing the services tab reloads the shared profile through AppState.
 */
package ru.dalmera.wgate.ui

import android.content.Context

internal suspend fun servicesTabRefresh(context: Context) {
    AppState.refreshProfile(context)
}
