package ru.dalmera.wgate.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy

/**
 * Авторизация wgate: вход по паролю, регистрация или вход через deep link в Telegram
 * с поллингом до получения app_token. Далее сессия обновляется, join_link кэшируется в Store.
 */
object AuthManager {

    sealed interface LoginResult {
        object Success : LoginResult
        object TimedOut : LoginResult
        data class Error(val msg: String) : LoginResult
    }

    sealed interface SessionResult {
        data class Active(val joinLink: String, val turnPeer: String?, val expiresAt: String?) : SessionResult
        object Inactive : SessionResult   // логин жив, но активной сессии нет
        object NeedLogin : SessionResult  // app_token нет или он отклонён сервером
        data class Error(val msg: String) : SessionResult // сеть и т.п. — не разлогиниваем
    }

    private const val POLL_INTERVAL_MS = 2000L
    private const val POLL_ATTEMPTS = 60 // ~2 минуты

    suspend fun registerWithPassword(context: Context, username: String, password: String, referralCode: String? = null): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                // Only the username and referral code are trimmed. The password is sent as
                // entered.
                val token = Wproxy.authRegister(username.trim(), password, referralCode?.trim())
                Store.get(context).appToken = token
                LoginResult.Success
            } catch (e: Exception) {
                LoginResult.Error(e.message ?: "Ошибка сети")
            }
        }
    suspend fun loginWithPassword(context: Context, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                val token = Wproxy.authLogin(username.trim(), password)
                Store.get(context).appToken = token
                LoginResult.Success
            } catch (e: Exception) {
                LoginResult.Error(e.message ?: "Ошибка сети")
            }
        }
    suspend fun login(context: Context): LoginResult = withContext(Dispatchers.IO) {
        try {
            val start = Wproxy.authStart()
            // Открываем бота сразу — подтверждение делает пользователь, мы только ждём.
            withContext(Dispatchers.Main) { openTelegram(context, start.deepLink) }

            // The wait comes before each poll, so the first check is 2 s after the bot opens. The
            // full wait is 60 × 2000 ms = 120 s before TimedOut.
            repeat(POLL_ATTEMPTS) {
                delay(POLL_INTERVAL_MS)
                // Any poll failure, including a network error, counts as a spent attempt and
                // polling goes on. Only a non-null token ends the loop early.
                val token = runCatching { Wproxy.authPoll(start.nonce) }.getOrNull()
                if (token != null) {
                    Store.get(context).appToken = token
                    return@withContext LoginResult.Success
                }
            }
            LoginResult.TimedOut
        } catch (e: Exception) {
            LoginResult.Error(e.message ?: "Ошибка сети")
        }
    }

    /** Подтянуть свежее состояние сессии и закэшировать join_link/peer/срок. */
    suspend fun refreshSession(context: Context): SessionResult = withContext(Dispatchers.IO) {
        val store = Store.get(context)
        // With no stored token, the server is never contacted.
        val token = store.appToken ?: return@withContext SessionResult.NeedLogin
        try {
            val s = Wproxy.session(token)
            if (s == null) {
                // Токен не принят сервером — разлогиниваем.
                store.logout()
                return@withContext SessionResult.NeedLogin
            }
            val link = s.joinLink
            // An active session without a joinLink is treated as Inactive.
            if (s.active && link != null) {
                store.joinLink = link
                store.turnPeer = s.turnPeer
                store.expiresAt = s.expiresAt
                SessionResult.Active(link, s.turnPeer, s.expiresAt)
            } else {
                // Сессии нет, но логин жив — сбрасываем только сессию, не токен.
                store.clearSession()
                SessionResult.Inactive
            }
        } catch (e: Exception) {
            // Ошибка запроса — НЕ разлогиниваем. Если в кэше есть joinLink, отдаём его.
            val cached = store.joinLink
            // On a request error a cached link is returned as Active, so callers cannot tell stale
            // data from fresh.
            if (cached != null) {
                SessionResult.Active(cached, store.turnPeer, store.expiresAt)
            } else {
                SessionResult.Error(e.message ?: "Ошибка сети")
            }
        }
    }

    fun logout(context: Context) = Store.get(context).logout()

    private fun openTelegram(context: Context, deepLink: String) {
        // If no app can open the deep link, the failure is dropped and login still polls until
        // timeout.
        runCatching {
            // NEW_TASK is required when the context is not an Activity, such as an application
            // context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
