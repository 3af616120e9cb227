/*
 * Drives the account screens through the AppHost rule, which supplies the running app, a test
 * backend and helpers that read and act on visible labels. Each test seeds accounts, grants or
 * blocks directly on host.backend, then works only through those labels, so their exact text is
 * part of what is tested. Results are checked both on screen and in the persisted Store, which the
 * store getter fetches again through Store.get(host.app) on every read. A test that points the
 * wgate.api property at a dead address sets it back before it needs the backend again.
 */
package ru.dalmera.wgate

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalmera.wgate.core.WGateVpnService
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.host.AppHost

/** Register, log in by password or Telegram, refresh the session, log out. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * JUnit needs the rule annotation on the getter, and it builds a new test instance per method,
     * so every test gets a fresh host.
     */
    @get:Rule val host = AppHost()
    private val store get() = Store.get(host.app)

    /**
     * Opens the registration form from the login screen and submits it, so a caller must already
     * be on the login screen. The referral field is typed only when code is non-null.
     */
    private fun register(login: String, password: String, code: String? = null) {
        // The link is checked before clicking because a test can begin while the app is still on
        // its loading screen.
        host.see("Нет аккаунта? Регистрация")
        host.click("Нет аккаунта? Регистрация")
        host.type("Логин", login)
        host.type("Пароль", password)
        code?.let { host.type("Реферальный код (необязательно)", it) }
        host.click("Зарегистрироваться")
    }

    @Test
    fun registersWithAndWithoutReferralCode() {
        register("anna", "secret1")
        host.see("Главная")
        val anna = host.backend.account("anna")
        // A successful registration must leave an app token in the Store.
        assertNotNull(store.appToken)
        // Logging out returns to the login screen, which the second register() call needs for its
        // first step.
        host.click("Настройки")
        host.click("Выйти")
        register("boris", "secret2", anna.referralCode)
        host.see("Главная")
        // Boris registered with anna's referral code, so the backend must record anna's uuid as
        // the account that referred him.
        assertEquals(anna.uuid, host.backend.account("boris").referredBy)
    }

    @Test
    fun registrationShowsTheServersDetail() {
        host.backend.createAccount("anna", "secret1")
        // The backend already has anna, so this registration must fail with the duplicate-login
        // message and leave the form open. The retry below only retypes the login and the referral
        // code.
        register("anna", "secret9")
        host.see("Логин уже занят")
        host.type("Логин", "vera")
        host.type("Реферальный код (необязательно)", "NOPE")
        host.click("Зарегистрироваться")
        host.see("Неизвестный реферальный код")
        // Neither failed attempt may store a token.
        assertNull(store.appToken)
    }

    @Test
    fun passwordLoginWithWrongPasswordAndBlockedAccount() {
        host.backend.createAccount("anna", "secret1")
        // The grant is made before login, so a successful login must reach a home screen that
        // shows a live session.
        host.backend.grant("anna", "whitelist")
        host.see("Войти через Telegram")
        host.type("Логин", "anna")
        host.type("Пароль", "wrong-one")
        host.click("Войти")
        // A wrong password keeps the login form, so only the password is retyped.
        host.see("Неверный логин или пароль")
        host.type("Пароль", "secret1")
        host.click("Войти")
        host.see("Осталось дней: 6")
        // Password login must also cache the granted session's join link.
        assertTrue(store.joinLink!!.startsWith("https://"))

        host.backend.createAccount("boris", "secret2")
        // Boris is blocked after creation, so his correct password must produce the
        // blocked-account message rather than the wrong-password one.
        host.backend.block("boris")
        host.click("Настройки")
        host.click("Выйти")
        host.type("Логин", "boris")
        host.type("Пароль", "secret2")
        host.click("Войти")
        host.see("Аккаунт заблокирован")
    }

    @Test
    fun telegramLoginOpensTheBotAndWaitsForConfirmation() {
        host.see("Войти через Telegram")
        host.click("Войти через Telegram")
        var deepLink: Uri? = null
        // Each poll takes the next started activity off Robolectric's queue and skips any whose
        // URI scheme is not tg. The first match is kept as the bot deep link.
        host.waitFor { shadowOf(host.app).nextStartedActivity?.data?.takeIf { it.scheme == "tg" }?.also { deepLink = it } != null }
        // Gives the app time before the bot confirms, so the next assert shows it does not log in
        // on its own.
        Thread.sleep(2_500)
        assertNull(store.appToken)
        // The deep link's start parameter names the pending login to the backend. Once it is
        // confirmed, the app must log in and show the Telegram username in settings.
        host.backend.confirmTelegram(deepLink!!.getQueryParameter("start")!!, 4242, "anna_tg")
        host.see("Главная")
        host.click("Настройки")
        host.see("@anna_tg")
    }

    /**
     * Presses refresh in settings, waits for the home label and opens home, so callers assert on
     * the refreshed home screen.
     */
    private fun refresh() {
        host.click("Настройки")
        host.click("Обновить")
        host.see("Главная")
        host.click("Главная")
    }

    @Test
    fun refreshCachesAnActiveSessionAndDropsAnInactiveOne() {
        host.backend.createAccount("anna", "secret1")
        host.loginAs("anna")
        // Logged in with no grant, home must report that the session is inactive.
        host.see("Сессия Whitelist не активна")
        val session = host.backend.grant("anna", "whitelist")
        refresh()
        host.see("Осталось дней: 6")
        // After a grant and a refresh, the cached join link must equal the new grant's credential.
        assertEquals(session.credential, store.joinLink)

        // Plants a cached session that still looks valid and swaps the token to boris, who has no
        // grant. The refresh must drop the cached link even though expiresAt lies far ahead.
        store.joinLink = "https://telemost.yandex.ru/j/stale"
        store.expiresAt = "2099-01-01T00:00:00.000Z"
        val other = host.backend.createAccount("boris", "secret2")
        store.appToken = host.backend.token(other.username!!)
        refresh()
        host.see("Сессия Whitelist не активна")
        assertNull(store.joinLink)
        // An inactive session clears only the cached link; the token stays.
        assertNotNull(store.appToken)
    }

    @Test
    fun refusedTokenLogsOutButNetworkErrorKeepsTheCache() {
        host.backend.createAccount("anna", "secret1")
        host.backend.grant("anna", "whitelist")
        host.loginAs("anna")
        host.see("Осталось дней: 6")
        val link = store.joinLink
        // No server listens on loopback port 1, so the refresh fails with a network error. The
        // cached link and the displayed session must both survive it.
        System.setProperty("wgate.api", "http://127.0.0.1:1")
        refresh()
        host.see("Осталось дней: 6")
        assertEquals(link, store.joinLink)

        System.setProperty("wgate.api", host.backend.url)
        // With the backend address restored, a token the backend does not know is refused. Unlike
        // the network error, that must log out and clear the cached link.
        store.appToken = "revoked"
        host.click("Настройки")
        host.click("Обновить")
        host.see("Войти через Telegram")
        assertNull(store.joinLink)
    }

    @Test
    fun logoutStopsTheVpnAndClearsTheStore() {
        host.backend.createAccount("anna", "secret1")
        host.backend.grant("anna", "whitelist")
        host.loginAs("anna")
        host.see("Главная")
        host.click("Настройки")
        host.click("Выйти")
        // Logout must send ACTION_DISCONNECT to the VPN service. peekNextStartedService reads that
        // intent without taking it off the queue.
        assertEquals(WGateVpnService.ACTION_DISCONNECT, shadowOf(host.app).peekNextStartedService().action)
        host.see("Войти через Telegram")
        assertNull(store.appToken)
        assertNull(store.joinLink)
    }
}
