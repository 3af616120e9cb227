/*
 * Root composable that chooses one screen from local state and wires the login, session and VPN
 * actions into it. On first composition it fills the state from the session cached in Store.
 * refresh() replaces that state with the server's answer from AuthManager, and each successful
 * login or register coroutine calls refresh(). Before any VPN start, the code asks
 * VpnController.prepare for a permission intent. If an intent comes back, the chosen URI is parked
 * in a pending field, and the activity-result callback starts that tunnel only after RESULT_OK. A
 * separate loop polls support feedback once a minute while the composition lives.
 */
package ru.dalmera.wgate.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.auth.AuthManager
import ru.dalmera.wgate.core.VpnController
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy
import ru.dalmera.wgate.support.SupportNotifier

/**
 * Counts whole days from now (UTC) until the parsed timestamp, clamped at zero. It returns null
 * when the value is absent or unparsable. For example, an expiry 36 hours ahead gives 1 because
 * toDays truncates, and an expiry in the past gives 0.
 */
private fun daysLeft(expiresAt: String?): Long? {
    expiresAt ?: return null
    return runCatching {
        Duration.between(OffsetDateTime.now(ZoneOffset.UTC),
            OffsetDateTime.parse(expiresAt)).toDays().coerceAtLeast(0)
    }.getOrNull()
}

/**
 * A missing or unparsable timestamp counts as not expired. Only a parsed time at or before now
 * (isAfter is strict) returns false.
 */
private fun notExpired(expiresAt: String?): Boolean {
    if (expiresAt == null) return true
    return runCatching {
        OffsetDateTime.parse(expiresAt).isAfter(OffsetDateTime.now(ZoneOffset.UTC))
    }.getOrDefault(true)
}

@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Drives the final when block. It stays LOADING until the cache effect or refresh() sets
    // another value.
    var screen by remember { mutableStateOf(Screen.LOADING) }
    var joinLink by remember { mutableStateOf<String?>(null) }
    var turnPeer by remember { mutableStateOf<String?>(null) }
    var expiresAt by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each on… handler sets one of these before launching the permission intent. The launcher
    // callback reads them to know which protocol to start.
    var pendingHysteria by remember { mutableStateOf<String?>(null) }
    var pendingVless by remember { mutableStateOf<String?>(null) }
    var pendingAmnezia by remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) {
            // A refused permission clears every parked URI, so a later grant cannot start a stale
            // tunnel.
            pendingHysteria = null; pendingVless = null; pendingAmnezia = null
            return@rememberLauncherForActivityResult
        }
        when {
            // The check order sets priority when more than one field is set: Amnezia, then VLESS,
            // then Hysteria. Each field is cleared before its start, so it runs only once.
            pendingAmnezia != null -> { val u = pendingAmnezia!!; pendingAmnezia = null; VpnController.startAmneziawg(ctx, u) }
            pendingVless != null -> { val u = pendingVless!!; pendingVless = null; VpnController.startVless(ctx, u) }
            pendingHysteria != null -> { val u = pendingHysteria!!; pendingHysteria = null; VpnController.startHysteria(ctx, u) }
            // This branch is reached from onConnect, which parks nothing. It uses the current
            // turnPeer and the transport saved in Store.
            joinLink != null -> VpnController.start(ctx, joinLink!!, turnPeer, Store.get(ctx).transport)
        }
    }

    // Онлайн-проверка сессии
    fun refresh() {
        scope.launch {
            // LOADING is shown while the request runs, and any earlier error message is dropped.
            screen = Screen.LOADING; error = null
            when (val r = AuthManager.refreshSession(ctx)) {
                is AuthManager.SessionResult.Active -> {
                    joinLink = r.joinLink; turnPeer = r.turnPeer; expiresAt = r.expiresAt
                    screen = Screen.HOME
                }
                AuthManager.SessionResult.Inactive -> {
                    joinLink = null; turnPeer = null; expiresAt = null
                    screen = Screen.HOME
                }
                // The link, peer and expiry fields are left untouched here, unlike in the Inactive
                // branch.
                AuthManager.SessionResult.NeedLogin -> screen = Screen.LOGIN
                is AuthManager.SessionResult.Error -> {
                    // ошибка, но токен у нас есть — остаёмся авторизованными
                    error = r.msg
                    // The previously held link and expiry stay as they were. Only the Store login
                    // flag decides between HOME and LOGIN.
                    screen = if (Store.get(ctx).isLoggedIn) Screen.HOME else Screen.LOGIN
                }
            }
        }
    }

    fun doLogin() = scope.launch {
        busy = true; error = null
        when (val r = AuthManager.login(ctx)) {
            // busy is reset before refresh(), which then switches the screen to LOADING itself.
            AuthManager.LoginResult.Success -> { busy = false; refresh() }
            AuthManager.LoginResult.TimedOut -> { busy = false; error = "Вход не подтверждён в Telegram" }
            is AuthManager.LoginResult.Error -> { busy = false; error = r.msg }
        }
    }

    fun doLoginPassword(u: String, p: String) = scope.launch {
        busy = true; error = null
        when (val r = AuthManager.loginWithPassword(ctx, u, p)) {
            AuthManager.LoginResult.Success -> { busy = false; refresh() }
            AuthManager.LoginResult.TimedOut -> { busy = false; error = "Timeout" }
            is AuthManager.LoginResult.Error -> { busy = false; error = r.msg }
        }
    }

    fun doRegister(u: String, p: String, code: String?) = scope.launch {
        busy = true; error = null
        when (val r = AuthManager.registerWithPassword(ctx, u, p, code)) {
            AuthManager.LoginResult.Success -> { busy = false; refresh() }
            AuthManager.LoginResult.TimedOut -> { busy = false; error = "Timeout" }
            is AuthManager.LoginResult.Error -> { busy = false; error = r.msg }
        }
    }

    // Фоновая проверка сообщений поддержки раз в 60 с, пока приложение живёт.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            // The wait comes first, so the first check runs one minute after start. Without a
            // token, the round is skipped.
            val tok = Store.get(ctx).appToken ?: continue
            // Runs the network call on IO. Any exception becomes null and skips only this round,
            // so the loop keeps running.
            val items = withContext(Dispatchers.IO) {
                runCatching { Wproxy.feedbackMy(tok) }.getOrNull()
            } ?: continue
            SupportNotifier.checkAndNotify(ctx, items)
        }
    }

    // Стартуем с кэша.
    LaunchedEffect(Unit) {
        val store = Store.get(ctx)
        val link = store.joinLink
        when {
            // The login check comes before the link check, so a logged-out user lands on LOGIN
            // even when a link is cached.
            !store.isLoggedIn -> screen = Screen.LOGIN
            // An expired or absent cached link still shows HOME, but with the link, peer and
            // expiry cleared.
            link == null || !notExpired(store.expiresAt) -> {
                // ссылки нет или срок подписки вышел
                joinLink = null; turnPeer = null; expiresAt = null; screen = Screen.HOME
            }
            else -> { joinLink = link; turnPeer = store.turnPeer; expiresAt = store.expiresAt; screen = Screen.HOME }
        }
    }

    val onConnect = onConnect@{
        // Does nothing when no link is held. When prepare returns an intent, the launcher result
        // later reaches the joinLink branch of the callback.
        val link = joinLink ?: return@onConnect
        val prep = VpnController.prepare(ctx)
        if (prep != null) launcher.launch(prep)
        else VpnController.start(ctx, link, turnPeer, Store.get(ctx).transport)
    }
    val onHysteria = { uri: String ->
        val prep = VpnController.prepare(ctx)
        if (prep != null) { pendingHysteria = uri; launcher.launch(prep) }
        else VpnController.startHysteria(ctx, uri)
    }
    val onVless = { uri: String ->
        val prep = VpnController.prepare(ctx)
        if (prep != null) { pendingVless = uri; launcher.launch(prep) }
        else VpnController.startVless(ctx, uri)
    }
    val onAmnezia = { uri: String ->
        val prep = VpnController.prepare(ctx)
        if (prep != null) { pendingAmnezia = uri; launcher.launch(prep) }
        else VpnController.startAmneziawg(ctx, uri)
    }

    // Screen actions that log out also switch the screen to LOGIN themselves, without waiting for
    // a refresh.
    when (screen) {
        Screen.LOADING -> LoadingScreen()
        Screen.LOGIN -> LoginScreen(
            busy = busy, error = error,
            onLogin = { doLogin() }, onLoginPassword = { u, p -> doLoginPassword(u, p) },
            onRegister = { u, p, r -> doRegister(u, p, r) },
        )
        Screen.NO_SUB -> NoSubscriptionScreen(null,
            onRetry = { refresh() },
            onLogout = { AuthManager.logout(ctx); screen = Screen.LOGIN })
        Screen.ERROR -> ErrorScreen(error, onRetry = { refresh() },
            onLogout = { AuthManager.logout(ctx); screen = Screen.LOGIN })
        // The third argument tells HOME whether a link exists, so an Inactive session renders HOME
        // with no link. Logout stops the VPN before clearing the auth state.
        Screen.HOME -> HomeScreen(
            expiresAt, daysLeft(expiresAt), joinLink != null,
            onConnect = onConnect, onDisconnect = { VpnController.stop(ctx) },
            onRefresh = { refresh() },
            onLogout = { VpnController.stop(ctx); AuthManager.logout(ctx); screen = Screen.LOGIN },
            onConnectHysteria = onHysteria, onConnectVless = onVless, onConnectAmnezia = onAmnezia,
        )
    }
}
