/*
 * Creates two notification channels when the process starts, before any component can post to
 * them. One is low-importance, for the VPN connection status; the other is high-importance, for
 * support replies. The companion object holds their ids so that posting code uses the same
 * strings.
 */
package ru.dalmera.wgate

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class WGateApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists only updates its name and description, so
        // repeating these calls on every launch keeps the channels as they are.
        nm.createNotificationChannel(
            NotificationChannel(
                VPN_CHANNEL_ID,
                "Подключение VPN",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Статус защищённого подключения WGate" },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                SUPPORT_CHANNEL_ID,
                "Поддержка",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Ответы поддержки в приложении WGate" },
        )
    }

    companion object {
        const val VPN_CHANNEL_ID = "wgate_vpn"
        const val SUPPORT_CHANNEL_ID = "wgate_support"
    }
}
