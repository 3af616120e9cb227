/*
 * Runs a plan purchase. It reads the stored app token, sends the request off the main thread, then
 * reports the outcome through the caller's Compose states.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy

internal suspend fun buyPlan(
    context: Context,
    buyError: MutableState<String?>,
    buying: MutableState<String?>,
    plan: Wproxy.Plan,
    cat: MutableState<ServiceCategory>,
    buyResult: MutableState<Wproxy.BuyResult?>,
) {
    val token = Store.get(context).appToken
    // Without a token no request is sent, and clearing buying ends the in-progress state so the
    // caller isn't left waiting.
    if (token == null) { buyError.value = "Сессия не активна"; buying.value = null; return }
    // The category is read on the IO thread, when the request is made
    val result = withContext(Dispatchers.IO) { buyPlan(token, plan, cat) }
    // buying is cleared before either outcome is written.
    buying.value = null
    result.onSuccess {
        buyResult.value = it
        // The profile is reloaded only after success.
        AppState.refreshProfile(context)
    }.onFailure { e -> buyError.value = e.message ?: "Ошибка покупки" }
}
