/*
 * Support chat tab that shows the user's past support requests as a conversation and sends new
 * messages. SupportTab holds the list of feedback items, and reloadItems fills it from the server
 * and marks the replies seen. Each item is drawn as the user's message followed by the support
 * reply, if there is one. The send button clears the input and hands the message and the tab's
 * state holders to sendSupportMessage in the tab's coroutine scope.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy
import ru.dalmera.wgate.support.SupportNotifier

/** Одно сообщение чата: своё (mine) или ответ поддержки. */
internal data class ChatMsg(val text: String, val mine: Boolean, val time: String)

@Composable
internal fun ChatBubble(msg: ChatMsg) {
    /**
     * Own messages align right on the accent tint, and replies align left with a sender caption;
     * both are capped at 280 dp wide.
     */
    Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
                .background(if (msg.mine) WPAccentSoft else WPSurface2).padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!msg.mine) Text("Поддержка", color = WPSuccess, fontSize = 11.sp)
            Text(msg.text, color = WPText, fontSize = 14.sp)
            Text(msg.time, color = WPTextDim, fontSize = 10.sp)
        }
    }
}

/** Перечитывает историю обращений, отмечает ответы прочитанными. */
internal suspend fun reloadItems(
    context: Context,
    items: MutableState<List<Wproxy.FeedbackItem>>,
    loaded: MutableState<Boolean>,
) {
    // Without a stored token, or when the request fails, items keep their old value and nothing is
    // marked seen. loaded is set in every case, so the empty-chat hint can appear.
    val token = Store.get(context).appToken
    val list = token?.let { withContext(Dispatchers.IO) { runCatching { Wproxy.feedbackMy(it) }.getOrNull() } }
    list?.let { items.value = it; SupportNotifier.markAllSeen(context, it) }
    loaded.value = true
}

@Composable
internal fun SupportTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<Wproxy.FeedbackItem>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { reloadItems(ctx, items, loaded) }
    // Items are sorted by createdAt as strings. Each then expands to one or two bubbles: the
    // message with its createdAt, then the reply, if present, with repliedAt or an empty time.
    val messages = items.value.sortedBy { it.createdAt }.flatMap { f ->
        listOfNotNull(ChatMsg(f.message, true, f.createdAt), f.adminReply?.let { ChatMsg(it, false, f.repliedAt ?: "") })
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Поддержка", color = WPText, fontSize = 18.sp)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hint waits for loaded, so it does not show before the first reload ends.
            if (loaded.value && messages.isEmpty()) item { Text("Напишите нам — ответим здесь же", color = WPTextMuted, fontSize = 13.sp) }
            items(messages.size) { i -> ChatItem(messages, i) }
        }
        error.value?.let { Text(it, color = WPDanger, fontSize = 13.sp) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), label = { Text("Сообщение") })
            // The message is trimmed before sending, while enabling only needs non-blank text.
            // Without a token the tap does nothing and the text stays. Otherwise the input is
            // cleared at once, before the request finishes, and sending stays true until something
            // resets it.
            Button(
                onClick = {
                    val msg = text.value.trim()
                    val token = Store.get(ctx).appToken ?: return@Button
                    sending.value = true; error.value = null; text.value = ""
                    scope.launch { sendSupportMessage(token, msg, sending, ctx, items, loaded, error, text) }
                },
                enabled = !sending.value && text.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = WPAccent),
            ) { Text("Отправить") }
        }
    }
}
