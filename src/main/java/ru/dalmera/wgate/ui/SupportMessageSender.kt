/*
 * Sends a support message off the main thread, clears the sending flag, and on success reloads the
 * message list through reloadItems.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.net.Wproxy

internal suspend fun sendSupportMessage(
    token: String, msg: String,
    sending: MutableState<Boolean>, context: Context,
    items: MutableState<List<Wproxy.FeedbackItem>>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    text: MutableState<String>,
) {
    val res = withContext(Dispatchers.IO) { runCatching { Wproxy.feedback(token, msg) } }
    // Cleared before either branch, so the send control is re-enabled whether the request
    // succeeded or threw.
    sending.value = false
    if (res.isSuccess) reloadItems(context, items, loaded)
    // On failure show the error and put the message back into the input field
    res.exceptionOrNull()?.let {
        error.value = it.message ?: "Ошибка"; text.value = msg
    }
}
