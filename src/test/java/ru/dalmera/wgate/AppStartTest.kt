/*
 * Checks which screen a cold start reaches, depending on what the Store holds, and what the app
 * sets up on the way there.
 */
package ru.dalmera.wgate

import android.Manifest
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.host.AppHost

/** The start, from LOADING to LOGIN or HOME. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val host = AppHost()

    @Test
    fun withoutTokenShowsLoginAfterChannelsAndNotificationRequest() {
        host.waitFor { "Войти через Telegram" in host.screenText() }
        // With no stored token, the login form must show its login and password fields next to the
        // Telegram button.
        val screen = host.screenText()
        assertTrue(screen, "Логин" in screen && "Пароль" in screen)
        // By that point both notification channels must exist. The first started activity must
        // also be the runtime permission request, with POST_NOTIFICATIONS in its requested names.
        val nm = host.app.getSystemService(NotificationManager::class.java)
        assertEquals(setOf("wgate_vpn", "wgate_support"), nm.notificationChannels.map { it.id }.toSet())
        val asked = shadowOf(host.app).nextStartedActivity
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!)
    }

    @Test
    fun storedTokenOpensHomeWithCachedLinkUnlessExpired() {
        // Seeds a token and a cached session, then restarts so the app reads them on start. A
        // future expiresAt must open home and show the cached access date.
        val store = Store.get(host.app)
        store.appToken = "token"
        store.joinLink = "https://telemost.yandex.ru/j/1"
        store.expiresAt = "2099-01-01T00:00:00.000Z"
        host.restart()
        host.waitFor { "Главная" in host.screenText() }
        assertTrue(host.screenText(), "Доступ до: 2099-01-01T00:00:00.000Z" in host.screenText())

        // With expiresAt in the past, the cached session must show as inactive and the access date
        // must be gone.
        store.expiresAt = "2020-01-01T00:00:00.000Z"
        host.restart()
        host.waitFor { "Сессия Whitelist не активна" in host.screenText() }
        assertFalse("Доступ до" in host.screenText())
    }
}
