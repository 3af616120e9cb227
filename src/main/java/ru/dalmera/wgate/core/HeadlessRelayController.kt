/*
 * Runs a SOCKS relay inside the Dramevik library in two steps. start() loads the library on a
 * worker thread and reports STARTING, and the caller then passes a link to sendJoin, which starts
 * the joiner on another thread. Joiner lines that begin with STATUS: become VpnStatus updates on
 * the main thread, and all other lines go to logcat and onLog. Every thread shares the isRunning
 * flag: stop() clears it, and each later status or failure report checks it first.
 */
package ru.dalmera.wgate.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import dramevik.Dramevik
import dramevik.LogCallback

/**
 * WebRTC-релей через joiner Go-библиотеки (Dramevik): SOCKS5 на 127.0.0.1:1080.
 *
 * start() загружает библиотеку и сообщает STARTING; сервис в ответ вызывает sendJoin(joinLink).
 * Строки STATUS: из LogCallback читаются так же, как у TurnRelayController.
 */
class HeadlessRelayController(
    private val nativeLibDir: String,
    private val onLog: (String) -> Unit = {},
    private val onStatus: (VpnStatus, String?) -> Unit,
) {
    // Statuses go out on the main thread, so the service has stored this controller before
    // STARTING asks it to join.
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var isRunning: Boolean = false
        private set

    fun start() {
        isRunning = true
        Thread {
            try {
                // Catching Throwable rather than Exception means Errors raised while loading the
                // library also end in FAILED.
                Dramevik.touch()
                main.post { onStatus(VpnStatus.STARTING, null) }
            } catch (e: Throwable) {
                isRunning = false
                main.post { onStatus(VpnStatus.FAILED, "Go-библиотека не загрузилась: ${e.message}") }
            }
        }.start()
    }

    fun sendJoin(joinLink: String) {
        Thread {
            try {
                Dramevik.startJoiner(
                    Const.SOCKS_PORT.toLong(),
                    Const.PION_SIGNALING.toLong(),
                    Const.SOCKS_HOST,
                    Const.RELAY_MODE_TELEMOST,
                    joinLink,
                    object : LogCallback {
                        override fun onLog(line: String) {
                            // Only STATUS lines move to the main thread; other lines are logged on
                            // whichever thread the library calls from.
                            if (line.startsWith("STATUS:")) main.post { handleStatus(line.removePrefix("STATUS:")) }
                            else { Log.d(TAG, line); this@HeadlessRelayController.onLog(line) }
                        }
                    },
                )
                // A stop() that came before the joiner was up found nothing to stop: it stops now.
                if (!isRunning) Dramevik.stopJoiner()
            } catch (e: Exception) {
                // An exception after stop() ends quietly, without reporting FAILED.
                if (isRunning) main.post { onStatus(VpnStatus.FAILED, e.message) }
            }
        }.start()
    }

    private fun handleStatus(status: String) {
        // Statuses that arrive after stop() are dropped, and unknown ones are ignored; for
        // example, ERROR:timeout becomes FAILED with the message timeout.
        if (!isRunning) return
        when {
            status == "TUNNEL_CONNECTED" -> onStatus(VpnStatus.RELAY_READY, null)
            status == "TUNNEL_LOST" -> onStatus(VpnStatus.LOST, null)
            status.startsWith("ERROR:") -> onStatus(VpnStatus.FAILED, status.removePrefix("ERROR:"))
        }
    }

    fun stop() {
        // The flag is cleared before stopJoiner, so handleStatus drops any statuses the joiner
        // sends while it shuts down.
        isRunning = false
        Dramevik.stopJoiner()
    }

    private companion object {
        const val TAG = "WGateWebRTC"
    }
}
