package ru.dalmera.wgate.core

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Запускает бинарник Hysteria2 (libhysteria.so из nativeLibDir) как subprocess с клиентским
 * конфигом, собранным из hysteria2:// URI.
 *
 * Конфиг: сервер + auth + tls (+ obfs) и SOCKS5 на 127.0.0.1:1080.
 */
class HysteriaController(
    private val context: Context,
    private val nativeLibDir: String,
    private val onLog: (String) -> Unit = {},
    private val onStatus: (VpnStatus, String?) -> Unit,
) {

    companion object {
        private const val TAG = "HysteriaController"
    }

    // Written only by the current worker under the lock, and cleared by stop().
    private var process: Process? = null
    private var thread: Thread? = null

    @Volatile
    var isRunning = false
        private set

    fun start(credentialUri: String) {
        // As in VlessController: the previous process goes first so port 1080 is free.
        stop()
        isRunning = true

        val binaryFile = File(nativeLibDir, Const.HYSTERIA_BIN)
        if (!binaryFile.exists()) {
            onStatus(VpnStatus.FAILED, "${Const.HYSTERIA_BIN} не найден")
            isRunning = false
            return
        }

        val configFile = try {
            buildConfigFile(credentialUri)
        } catch (e: Exception) {
            onStatus(VpnStatus.FAILED, "Битая ссылка: ${e.message}")
            isRunning = false
            return
        }

        Thread {
            try {
                val pb = ProcessBuilder(binaryFile.absolutePath, "client", "-c", configFile.absolutePath)
                // stderr is merged into stdout, so FATAL and ERROR lines reach the same read loop.
                pb.redirectErrorStream(true)
                val p = pb.start()
                // A stop() (or a newer start) that came first has let this thread go: its client
                // is ended.
                synchronized(this@HysteriaController) {
                    if (thread !== Thread.currentThread()) { p.destroy(); return@Thread }
                    process = p
                }
                onStatus(VpnStatus.STARTING, null)

                // The loop ends when the process output stream ends.
                p.inputStream.bufferedReader().forEachLine { line ->
                    Log.d(TAG, line)
                    onLog(line)
                    // Клиент пишет "connected to server", когда соединение с сервером установлено.
                    if (line.contains("connected to server", true)) {
                        onStatus(VpnStatus.RELAY_READY, null)
                    } else if (line.contains("FATAL") || line.contains("ERROR")) {
                        onStatus(VpnStatus.FAILED, line.take(140))
                    }
                }
                p.waitFor()
                // A stopped or replaced worker exits silently here, because stop() clears both
                // isRunning and thread.
                if (isRunning && thread === Thread.currentThread()) {
                    onStatus(VpnStatus.FAILED, "hysteria exited")
                    isRunning = false
                }
            } catch (e: Exception) {
                if (isRunning && thread === Thread.currentThread()) {
                    onStatus(VpnStatus.FAILED, e.message)
                    isRunning = false
                }
            }
        }.also { thread = it }.start()
    }

    @Synchronized
    fun stop() {
        // Waits up to 1500ms after destroy, then forces the process down and waits 500ms more. A
        // stop can therefore block its caller, while holding the lock, for about two seconds. Wait
        // errors are ignored.
        isRunning = false
        val p = process
        process = null
        p?.destroy()
        try {
            if (p != null && !p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                p.waitFor(500, TimeUnit.MILLISECONDS)
            }
        } catch (_: Exception) {}
        thread = null
    }

    // hysteria2://auth@host:port/?sni=...&insecure=1&obfs=salamander&obfs-password=...
    private fun buildConfigFile(uri: String): File {
        val src = Uri.parse(uri.trim())
        require(src.scheme.equals("hysteria2", ignoreCase = true)) { "не hysteria2://" }
        val auth = src.userInfo ?: error("нет auth")
        val server = src.host ?: error("нет хоста")
        // Uri.port is -1 when the link has no port, which gives 443.
        val port = if (src.port > 0) src.port else 443

        val root = JSONObject()
        root.put("server", "$server:$port")
        root.put("auth", auth)
        root.put("tls", JSONObject().apply {
            put("sni", src.getQueryParameter("sni") ?: server)
            // Only the exact values 1 or true turn insecure on; a missing parameter gives null and
            // therefore false.
            put("insecure", src.getQueryParameter("insecure") in setOf("1", "true"))
        })
        // With obfs=salamander and no obfs-password, this adds {type: salamander, salamander:
        // {password: ""}}; an empty obfs adds nothing.
        src.getQueryParameter("obfs")?.takeIf { it.isNotEmpty() }?.let { type ->
            root.put("obfs", JSONObject().apply {
                put("type", type)
                put(type, JSONObject().put("password", src.getQueryParameter("obfs-password").orEmpty()))
            })
        }
        root.put("socks5", JSONObject().put("listen", "${Const.SOCKS_HOST}:${Const.SOCKS_PORT}"))

        // The file name is fixed, so each start overwrites the previous config.
        val out = File(context.cacheDir, "hysteria.json")
        out.writeText(root.toString(2))
        return out
    }
}
