/*
 * Settings tab with the profile card, a transport choice for Whitelist, refresh and logout, and a
 * top-up overlay. SettingsTab gets the Store singleton once and writes the chosen transport
 * straight into it. It mirrors that value in local state so the highlighted chip follows the tap.
 * The top-up overlay shows while the shared topupOpen flag is true; the profile content receives
 * that flag, and the dialog clears it to close. TopupDialog takes an amount, and once a payment id
 * is set it polls the payment until it is credited, then refreshes the profile.
 */
package ru.dalmera.wgate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.core.TransportMethod
import ru.dalmera.wgate.data.Store

@Composable
internal fun ProfileRow(label: String, value: String) {
    // The label takes the remaining width through weight, which pushes the value to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = WPTextMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = WPText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun SettingsTab(onRefresh: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // Store is fetched once and remembered; transport starts from its stored value.
    val store = remember { Store.get(ctx) }
    val topupOpen = remember { mutableStateOf(false) }
    var transport by remember { mutableStateOf(store.transport) }
    // Runs settingsTabRefresh once when the tab enters composition.
    LaunchedEffect(Unit) { settingsTabRefresh(ctx) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WPCard(Modifier.fillMaxWidth()) { SettingsProfileContent(AppState.profile, topupOpen) }
        WPCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Транспорт Whitelist", color = WPText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip writes both the local state, for the highlight, and
                    // store.transport, so the choice persists with no save step. Tapping the
                    // current chip writes the same value again.
                    listOf(TransportMethod.AUTO to "Авто", TransportMethod.TURN to "TURN", TransportMethod.WEBRTC to "WebRTC")
                        .forEach { (m, label) ->
                            Text(label, color = WPText, fontSize = 13.sp,
                                modifier = Modifier.clip(RoundedCornerShape(50))
                                    .background(if (m == transport) WPAccent else WPSurface3)
                                    .clickable { transport = m; store.transport = m }
                                    .padding(horizontal = 14.dp, vertical = 7.dp))
                        }
                }
            }
        }
        // onRefresh passes through LOADING back to HOME, whose Home tab reloads the profile.
        OutlinedButton(onClick = onRefresh, Modifier.fillMaxWidth()) {
            Text("Обновить", color = WPText)
        }
        OutlinedButton(onClick = onLogout, Modifier.fillMaxWidth()) { Text("Выйти", color = WPDanger) }
    }
    // The dialog is composed only while topupOpen is true. Closing it drops its remembered state,
    // so reopening starts with an empty amount and no payment id.
    if (topupOpen.value) TopupDialog(topupOpen)
}

/**
 * Пополнение: сумма, затем (когда есть payment id) опрос статуса платежа каждые 3 с, пока он не
 * зачислен.
 */
@Composable
private fun TopupDialog(open: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val success = remember { mutableStateOf<String?>(null) }
    val paymentId = remember { mutableStateOf<String?>(null) }
    val amount = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    // Keyed on paymentId, so polling starts when an id is set, restarts if it changes and ends
    // when the dialog leaves composition. Without an id or a stored token nothing is polled.
    LaunchedEffect(paymentId.value) {
        val pid = paymentId.value ?: return@LaunchedEffect
        val token = Store.get(ctx).appToken ?: return@LaunchedEffect
        // Each round waits 3 s first. A null check result is skipped until the next round, and a
        // result that is not credited also loops, so only a credited payment ends the loop.
        while (success.value == null) {
            delay(3_000)
            val c = withContext(Dispatchers.IO) { checkTopupOrNull(token, pid) } ?: continue
            if (c.credited) {
                // The profile is refreshed before success is set. With newBalance 500 the message
                // ends in ": 500 ₽", and without it the balance part is left out.
                AppState.refreshProfile(ctx)
                success.value = "Баланс пополнен" + (c.newBalance?.let { ": $it ₽" } ?: "")
            }
        }
    }
    // Drawn over the tab, not in a Dialog window; the scrim takes the taps meant for the tab below.
    Box(
        Modifier.fillMaxSize().background(WPBg.copy(alpha = 0.7f)).clickable(interactionSource = null, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        WPCard(Modifier.padding(24.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Пополнение баланса", color = WPText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (paymentId.value == null) {
                    // Non-digits are dropped on every edit, so pasting "1 000" leaves "1000". The
                    // field is hidden once a payment id exists, which freezes the amount.
                    OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) },
                        label = { Text("Сумма, ₽") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                error.value?.let { Text(it, color = WPDanger, fontSize = 13.sp) }
                success.value?.let { Text(it, color = WPSuccess, fontSize = 14.sp) }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // Cancel disappears after success, leaving only what TopupDialogContent draws.
                    if (success.value == null) TextButton(onClick = { open.value = false }) { Text("Отмена") }
                    // TopupDialogContent receives every state holder of the dialog and a close
                    // action, so it can change any of them.
                    TopupDialogContent({ open.value = false }, scope, ctx, success, paymentId, amount, error, pending)
                }
            }
        }
    }
}
