/*
 * Builds the signed-in screen, where the selected tab's content fills the height above a bottom
 * navigation bar. HomeTab collects VPN status, message and traffic from shared flows, reads
 * subscriptions from AppState and refreshes them when shown. The mode chosen in the carousel is
 * saved to Store and decides what the power button does. Whitelist calls onConnect when a session
 * link exists, Hysteria, VLESS and AmneziaWG pass their active subscription's credential to their
 * own connect callback, and MTProto opens its link in another app. Whenever a needed link or
 * credential is missing, a note is shown instead.
 */
package ru.dalmera.wgate.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalmera.wgate.core.TrafficMonitor
import ru.dalmera.wgate.core.VpnState
import ru.dalmera.wgate.core.VpnStatus
import ru.dalmera.wgate.core.humanBytes
import ru.dalmera.wgate.core.humanRate
import ru.dalmera.wgate.data.Store

/**
 * Главный экран после входа: вкладки Главная / Услуги / Настройки / Поддержка.
 */
@Composable
fun HomeScreen(
    expiresAt: String?,
    daysLeft: Long?,
    hasLink: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onConnectHysteria: (String) -> Unit,
    onConnectVless: (String) -> Unit,
    onConnectAmnezia: (String) -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    var tab by rememberSaveable { mutableStateOf(NavTab.Home) }
    Column(Modifier.fillMaxSize().background(WPBg)) {
        // weight(1f) gives the tab content all the height the bottom bar leaves free.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                NavTab.Home -> HomeTab(expiresAt, daysLeft, hasLink, onConnect, onDisconnect,
                    onConnectHysteria, onConnectVless, onConnectAmnezia)
                NavTab.Servers -> ServicesTab()
                NavTab.Settings -> SettingsTab(onRefresh, onLogout)
                NavTab.Support -> SupportTab()
            }
        }
        BottomNav(tab) { tab = it }
    }
}

/**
 * All three in-progress statuses share the Connecting tone, so the button pulses from STARTING
 * until CONNECTED.
 */
private fun toneOf(s: VpnStatus): StatusTone = when (s) {
    VpnStatus.IDLE -> StatusTone.Off
    VpnStatus.STARTING, VpnStatus.CONNECTING, VpnStatus.RELAY_READY -> StatusTone.Connecting
    VpnStatus.CONNECTED -> StatusTone.On
    VpnStatus.LOST, VpnStatus.FAILED -> StatusTone.Error
}

/**
 * LOST and FAILED share the error tone but keep separate labels.
 */
private fun labelOf(s: VpnStatus): String = when (s) {
    VpnStatus.IDLE -> "Отключено"
    VpnStatus.STARTING, VpnStatus.CONNECTING, VpnStatus.RELAY_READY -> "Подключение…"
    VpnStatus.CONNECTED -> "Подключено"
    VpnStatus.LOST -> "Связь потеряна"
    VpnStatus.FAILED -> "Ошибка подключения"
}

@Composable
private fun HomeTab(
    expiresAt: String?,
    daysLeft: Long?,
    hasLink: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onConnectHysteria: (String) -> Unit,
    onConnectVless: (String) -> Unit,
    onConnectAmnezia: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val store = remember { Store.get(ctx) }
    val status by VpnState.status.collectAsState()
    val message by VpnState.message.collectAsState()
    val snap by TrafficMonitor.snap.collectAsState()
    val subs by AppState.subscriptions
    // The stored lowercase name picks the mode, so vless gives Vless; a missing or unknown value
    // falls back to Whitelist.
    var mode by remember {
        mutableStateOf(ConnectionMode.entries.firstOrNull { it.name.lowercase() == store.connectionMode } ?: ConnectionMode.Whitelist)
    }
    var note by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the refresh runs each time the Home tab enters composition, including
    // after switching back from another tab.
    LaunchedEffect(Unit) { AppState.refreshProfile(ctx) }

    // The active subscription's credential of a protocol, or null when there is none.
    fun credential(protocol: String) = subs.firstOrNull { it.protocol == protocol && it.active && it.credentialUri != null }?.credentialUri
    // A tunnel counts as up from the first start until it is stopped or has failed.
    val up = status != VpnStatus.IDLE && status != VpnStatus.FAILED

    Box(Modifier.fillMaxSize()) {
        AnimatedBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ConnectionToggle(
                selected = mode,
                onSelect = { mode = it; note = null; store.connectionMode = it.name.lowercase() },
                hysteriaAvailable = credential("hysteria") != null,
                vlessAvailable = credential("vless") != null,
                amneziaAvailable = credential("amneziawg") != null,
                mtprotoAvailable = credential("mtproto") != null,
            )
            // MTProto replaces the pill, power button and traffic card with a button that opens
            // its link in another app.
            if (mode == ConnectionMode.Mtproto) {
                MtprotoLaunchButton {
                    val link = credential("mtproto")
                    // Without a credential only a note is shown; otherwise the link is opened as
                    // is with ACTION_VIEW.
                    if (link == null) note = "Нет активной подписки MTProto"
                    else ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
            } else {
                StatusPill(labelOf(status), toneOf(status))
                // The description follows up. Because LOST counts as up, a press after a lost link
                // disconnects instead of reconnecting, whatever mode is selected.
                PowerButton(toneOf(status), modifier = Modifier.semantics { contentDescription = if (up) "Отключить" else "Подключить" }, onClick = {
                    note = null
                    if (up) { onDisconnect(); return@PowerButton }
                    val cat = when (mode) {
                        // Whitelist, and any other mode, maps to no category and takes the
                        // session-link path.
                        ConnectionMode.Hysteria -> ServiceCategory.Hysteria
                        ConnectionMode.Vless -> ServiceCategory.Vless
                        ConnectionMode.Amneziawg -> ServiceCategory.Amneziawg
                        else -> null
                    }
                    val uri = cat?.let { credential(it.protocol) }
                    when {
                        // Whitelist connects only when there is an active session link; otherwise
                        // it shows a note.
                        cat == null -> if (hasLink) onConnect() else note = "Нет активной сессии Whitelist"
                        // cat is non-null here, so the note for a missing credential names the
                        // service.
                        uri == null -> note = "Нет активной подписки ${cat.label}"
                        cat == ServiceCategory.Hysteria -> onConnectHysteria(uri)
                        cat == ServiceCategory.Vless -> onConnectVless(uri)
                        else -> onConnectAmnezia(uri)
                    }
                })
                // The service's status message, when there is one, appears under the button.
                message?.let { Text(it, color = WPTextMuted, fontSize = 13.sp, textAlign = TextAlign.Center) }
                // humanRate and humanBytes format the snapshot counters for display.
                TrafficCard(
                    upRate = humanRate(snap.upRateBps), upTotal = humanBytes(snap.upTotal),
                    downRate = humanRate(snap.downRateBps), downTotal = humanBytes(snap.downTotal),
                )
            }
            // The note is shown in every mode, and a mode change or a power press clears it.
            note?.let { Text(it, color = WPWarning, fontSize = 13.sp, textAlign = TextAlign.Center) }
            // The expiry lines show whatever the caller passes, and a null value hides them.
            if (expiresAt != null) Text("Доступ до: $expiresAt", color = WPTextMuted, fontSize = 13.sp)
            if (daysLeft != null) Text("Осталось дней: $daysLeft", color = WPText, fontSize = 15.sp)
            if (!hasLink) Text("Сессия Whitelist не активна", color = WPTextDim, fontSize = 12.sp)
        }
    }
}
