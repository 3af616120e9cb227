/*
 * Stores the app's session and settings as string entries in one preferences file, reached through
 * a single process-wide instance. On construction it tries an encrypted file protected by an
 * AES-256-GCM master key, and falls back to a plain private file if that throws. Each property
 * reads and writes its own key, and apply() queues the writes without blocking.
 */
package ru.dalmera.wgate.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ru.dalmera.wgate.core.TransportMethod

class Store private constructor(context: Context) {
    private val prefs: SharedPreferences = build(context)

    /**
     * Any exception during key or file setup selects the differently named fallback file, so
     * nothing stored in the encrypted file is read back through it.
     */
    private fun build(c: Context): SharedPreferences = try {
        val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            c, "wgate", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) { c.getSharedPreferences("wgate_fb", Context.MODE_PRIVATE) }

    var appToken: String?     get() = prefs.getString("app_token", null)            ; set(v) { prefs.edit().putString("app_token", v).apply() }
    var joinLink: String?    get() = prefs.getString("join_link", null)             ; set(v) { prefs.edit().putString("join_link", v).apply() }
    var turnPeer: String?     get() = prefs.getString("turn_peer", null)            ; set(v) { prefs.edit().putString("turn_peer", v).apply() }
    /**
     * An unset key reads as AUTO; a stored name that matches no constant makes valueOf throw, and
     * runCatching also turns that into AUTO.
     */
    var transport: TransportMethod
        get() = runCatching { TransportMethod.valueOf(prefs.getString("transport", null) ?: "AUTO") }.getOrDefault(TransportMethod.AUTO)
        set(v) { prefs.edit().putString("transport", v.name).apply() }
    var connectionMode: String get() = prefs.getString("connection_mode", "whitelist") ?: "whitelist" ; set(v) { prefs.edit().putString("connection_mode", v).apply() }
    var lastSeenSupportReply: String?          get() = prefs.getString("last_seen_support_reply", null) ; set(v) { prefs.edit().putString("last_seen_support_reply", v).apply() }
    var expiresAt: String?    get() = prefs.getString("expires_at", null)           ; set(v) { prefs.edit().putString("expires_at", v).apply() }

    val isLoggedIn: Boolean get() = appToken != null

    /**
     * Removes only the per-session connection data and keeps the token, transport, mode and
     * support marker, whereas logout clears every key, which also makes isLoggedIn false.
     */
    fun clearSession() { prefs.edit().remove("join_link").remove("turn_peer").remove("expires_at").apply() }
    fun logout()        { prefs.edit().clear().apply() }

    companion object {
        @Volatile private var inst: Store? = null
        /**
         * Double-checked locking on the volatile field builds the instance once; keeping the
         * application context avoids holding an activity for the life of the process.
         */
        fun get(c: Context): Store = inst ?: synchronized(this) { inst ?: Store(c.applicationContext).also { inst = it } }
    }
}
