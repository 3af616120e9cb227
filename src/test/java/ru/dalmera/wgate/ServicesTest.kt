/*
 * Covers the paid side of the app: buying plans from a balance, listing subscriptions, the profile
 * and transport choice in settings, top-up payments, and the support chat with its reply
 * notification. Every test starts from loggedIn(), which creates anna with no balance or grants
 * and logs her in. Each test then shapes the backend with credit, grant, pay or reply and acts
 * through screen labels. Balances are compared as BigDecimal plain strings with two decimals.
 */
package ru.dalmera.wgate

import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalmera.wgate.core.TransportMethod
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.host.AppHost

/** Plans and buying, my subscriptions, profile and transport, top-up, support chat. */
@RunWith(AndroidJUnit4::class)
class ServicesTest {
    @get:Rule val host = AppHost()

    private fun loggedIn() {
        host.backend.createAccount("anna", "secret1")
        host.loginAs("anna")
        host.see("Главная")
    }

    @Test
    fun buysAPlanOfTheChosenCategoryAndListsIt() {
        loggedIn()
        // With 300 credited and 101.00 left afterwards, the VLESS plan cost 300 − 101 = 199.
        host.backend.credit("anna", 300)
        host.click("Услуги")
        // The MTProto plan is what the services screen shows before any category is clicked.
        host.see("MTProto · 30 дней")
        host.click("Hysteria")
        host.click("VLESS")
        host.see("VLESS · 30 дней")
        host.click("Купить")
        host.see("Новый доступ")
        assertTrue(host.screenText(), "vless://" in host.screenText())
        host.see("VLESS · vless_30")
        assertEquals("101.00", host.backend.account("anna").balance.toPlainString())
    }

    @Test
    fun buyingWithTooSmallABalanceShowsTheError() {
        loggedIn()
        // 100 is too little for the whitelist plan, so the purchase must fail with the balance
        // error and add no subscription.
        host.backend.credit("anna", 100)
        host.click("Услуги")
        host.see("MTProto · 30 дней")
        host.click("Whitelist")
        host.see("Whitelist · 30 дней")
        // More than one button carries the buy label here, so the second match is clicked.
        host.compose.onAllNodes(hasText("Купить"))[1].performClick()
        host.see("Недостаточно средств на балансе")
        assertTrue("Подписок пока нет" in host.screenText())
    }

    @Test
    fun showsTheProfileAndKeepsTheTransportChoice() {
        loggedIn()
        host.backend.grant("anna", "mtproto")
        host.click("Услуги")
        // A granted subscription must appear under services with its protocol and plan code.
        host.see("MTProto · mtproto_30")
        host.click("Настройки")
        host.see("anna")
        // The profile shows the uuid cut to its first eight characters plus an ellipsis, and a
        // zero balance with two decimals.
        assertTrue(host.screenText(), "${host.backend.account("anna").uuid.take(8)}…" in host.screenText())
        assertTrue("0.00 ₽" in host.screenText())
        host.click("WebRTC")
        // The transport choice must be written to the Store as soon as it is clicked.
        assertEquals(TransportMethod.WEBRTC, Store.get(host.app).transport)
    }

    @Test
    fun topsUpFromOneHundredRublesAndWaitsForThePayment() {
        loggedIn()
        host.click("Настройки")
        host.click("Пополнить")
        host.type("Сумма, ₽", "99")
        host.click("Создать платёж")
        // 99 is refused with the 100 ₽ minimum message. 150 is then accepted and the dialog waits
        // for payment.
        host.see("Минимум 100 ₽")
        host.type("Сумма, ₽", "150")
        host.click("Создать платёж")
        host.see("Ожидание оплаты…")
        // Takes started activities off the queue until one whose URI contains /pay/. The last path
        // segment of that URI names the payment to the backend.
        val page = generateSequence { shadowOf(host.app).nextStartedActivity }.first { "/pay/" in it.dataString.orEmpty() }
        host.pass(4_000)
        // Four seconds with no payment must leave the dialog still waiting.
        assertTrue("Ожидание оплаты…" in host.screenText())
        host.backend.pay(page.data!!.lastPathSegment!!)
        // After the backend marks the payment paid, the dialog must report the credited amount and
        // the profile must show the new balance.
        host.see("Баланс пополнен: 150.00 ₽")
        host.click("Закрыть")
        host.see("150.00 ₽")
    }

    @Test
    fun supportChatSendsAndShowsReplies() {
        loggedIn()
        host.click("Поддержка")
        host.see("Напишите нам — ответим здесь же")
        host.type("Сообщение", "Не подключается VLESS")
        host.click("Отправить")
        host.see("Не подключается VLESS")
        host.backend.reply("anna", "Обновите приложение")
        // Leaves and reopens the chat, which must then show the backend's reply.
        host.click("Главная")
        host.click("Поддержка")
        host.see("Обновите приложение")

        // With the API unreachable, the message must stay on screen with an error that names it
        // and includes the connection failure text.
        System.setProperty("wgate.api", "http://127.0.0.1:1")
        host.type("Сообщение", "Ещё вопрос")
        host.click("Отправить")
        host.see("Сообщение: [Ещё вопрос]")
        assertTrue(host.screenText(), "Failed to connect" in host.screenText())
    }

    @Test
    fun notifiesOfASupportReplyOnce() {
        loggedIn()
        host.click("Поддержка")
        host.type("Сообщение", "Вопрос")
        host.click("Отправить")
        host.see("Вопрос")
        host.click("Главная")
        host.backend.reply("anna", "Ответ")
        val manager = host.app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Advances the Compose clock past a minute so the app's timed check runs. The reply must
        // then raise notification 5001 with the support title.
        host.compose.mainClock.advanceTimeBy(61_000)
        host.waitFor { nm.getNotification(5001) != null }
        assertEquals("Поддержка ответила", nm.getNotification(5001).extras.getString("android.title"))
        // After the notification is cancelled, another minute must not post it again for the same
        // reply.
        manager.cancelAll()
        host.compose.mainClock.advanceTimeBy(61_000)
        host.pass(1_000)
        assertNull(nm.getNotification(5001))
    }
}
