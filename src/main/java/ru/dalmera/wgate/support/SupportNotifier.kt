/*
 * Both entry points share the Store watermark. Calling markAllSeen when replies are shown stops
 * checkAndNotify from announcing them again, and each notification advances the same marker.
 */
package ru.dalmera.wgate.support

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ru.dalmera.wgate.MainActivity
import ru.dalmera.wgate.R
import ru.dalmera.wgate.WGateApp
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy

/**
 * Compares the latest `replied_at` among loaded feedback items against the
 * timestamp we last acknowledged (Store.lastSeenSupportReply). If newer →
 * fire one notification with the latest reply preview and bump the seen marker.
 */
object SupportNotifier {

    /**
     * Because the id is fixed, a newer reply replaces the earlier notification instead of adding
     * another one.
     */
    private const val NOTIF_ID = 5001

    fun checkAndNotify(context: Context, items: List<Wproxy.FeedbackItem>) {
        val store = Store.get(context)
        val lastSeen = store.lastSeenSupportReply

        // Items without repliedAt are ignored, and if none has one the method returns. Timestamps
        // are compared as strings, so their order is chronological only while all of them share
        // one fixed-width format.
        val latestReply = items
            .mapNotNull { it.repliedAt?.let { ts -> it to ts } }
            .maxByOrNull { it.second } ?: return

        val (item, repliedAt) = latestReply
        // Equal timestamps count as seen, so the same reply does not notify twice.
        if (lastSeen != null && lastSeen >= repliedAt) return  // already seen

        val intent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, WGateApp.SUPPORT_CHANNEL_ID)
            .setContentTitle("Поддержка ответила")
            .setContentText(item.adminReply?.take(80) ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.adminReply ?: ""))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A failure to post is swallowed, and the watermark below still advances, so that reply is
        // not announced on a later check.
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notif)
        }

        store.lastSeenSupportReply = repliedAt
    }

    /** Mark all currently-loaded replies as seen. */
    fun markAllSeen(context: Context, items: List<Wproxy.FeedbackItem>) {
        val newest = items.mapNotNull { it.repliedAt }.maxOrNull() ?: return
        Store.get(context).lastSeenSupportReply = newest
    }
}
