/*
 * Compose state shared by the tabs: the account profile and the subscription list. They start as
 * null and empty, and refreshProfile fills them from Wproxy using the stored token. Readers
 * recompose whenever either value is replaced.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy

/**
 * Общее для вкладок состояние аккаунта: профиль и мои подписки.
 */
internal object AppState {
    val profile = mutableStateOf<Wproxy.Profile?>(null)
    val subscriptions = mutableStateOf<List<Wproxy.Subscription>>(emptyList())

    /**
     * Loads both on IO and writes them on the caller's thread. A failed request keeps the value
     * already shown; with no token nothing is requested.
     */
    suspend fun refreshProfile(context: Context) {
        val token = Store.get(context).appToken ?: return
        val (p, s) = withContext(Dispatchers.IO) {
            // Each request is caught separately, so one value can update while the other request
            // fails.
            runCatching { Wproxy.profile(token) }.getOrNull() to
                runCatching { Wproxy.subscriptions(token) }.getOrNull()
        }
        p?.let { profile.value = it }
        s?.let { subscriptions.value = it }
    }
}
