package ru.dalmera.wgate.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.net.Wproxy

internal suspend fun sendSupportMessage(
    token: String, msg: String,
    sending: androidx.compose.runtime.MutableState<Boolean>, context: android.content.Context,
    items: androidx.compose.runtime.MutableState<List<Wproxy.FeedbackItem>>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    text: androidx.compose.runtime.MutableState<String>,
) {
    // The network call runs on IO, and any exception is caught into a Result, so failures reach
    // the error branch below.
    val res = withContext(Dispatchers.IO) { runCatching { Wproxy.feedback(token, msg) } }
    // This is cleared before branching, so both success and failure re-enable sending.
    sending.value = false
    if (res.isSuccess) reloadItems(context, items, loaded)
    // On failure show the error and put the message back into the input field
    res.exceptionOrNull()?.let {
        error.value = it.message ?: "Ошибка"; text.value = msg
    }
}
