/*
 * Runs the packaged relay binary as a child process with a local SOCKS listener and turns its
 * output into status callbacks. start() stops any earlier run and then starts a reader thread that
 * launches the process. Lines starting with "STATUS:" go to handleStatus, and all other lines are
 * logged. stop() ends the process and drops the thread. Together, isRunning and thread identity
 * decide whether an exit is reported as a failure.
 */
package ru.dalmera.wgate.core

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class TurnRelayController(
    private val nativeLibDir: String,
    private val onLog: (String) -> Unit = {},
    private val onStatus: (VpnStatus, String?) -> Unit
) {
    // Written by caller threads and by the reader thread, so it needs to be visible across both.
    @Volatile
    var isRunning: Boolean = false
        private set

    private var process: Process? = null
    private var thread: Thread? = null

    fun start(joinLink: String, turnPeer: String) {
        stop()
        isRunning = true

        val binary = File(nativeLibDir, Const.WTURN_BIN)
        if (!binary.exists()) {
            // A missing binary is reported on the caller's thread, and no reader thread is
            // created.
            onStatus(VpnStatus.FAILED, "${Const.WTURN_BIN} не найден")
            isRunning = false
            return
        }

        // The thread is stored in `thread` before it runs, so its identity checks match for the
        // current run only.
        Thread {
            try {
                val pb = ProcessBuilder(
                    binary.absolutePath,
                    "-udp",
                    "-listen", "${Const.SOCKS_HOST}:${Const.SOCKS_PORT}",
                    "-peer", turnPeer,
                    "-yandex-link", joinLink,
                    "-n", Const.TURN_SESSIONS.toString()
                )
                pb.redirectErrorStream(true) // Склеиваем stdout и stderr в один поток

                val p = pb.start()
                // Set under the same lock as the @Synchronized stop(), so stop() sees this
                // process. A stop() (or a newer start) that came first has let this thread go: its
                // relay is ended.
                synchronized(this) {
                    if (thread !== Thread.currentThread()) { p.destroy(); return@Thread }
                    process = p
                }

                // Returns at end of output, which also happens after stop() destroys the process.
                p.inputStream.bufferedReader().forEachLine { line ->
                    if (line.startsWith("STATUS:")) {
                        handleStatus(line.removePrefix("STATUS:"))
                    } else {
                        Log.d(TAG, line)
                        onLog(line)
                    }
                }
                p.waitFor()
                // stop() clears isRunning first (a newer start replaces the thread), so a
                // deliberate shutdown reports nothing here.
                if (isRunning && thread === Thread.currentThread()) {
                    onStatus(VpnStatus.FAILED, "wturn exited")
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

    // Unrecognised statuses are ignored. "ERROR:x" reports FAILED with message x.
    private fun handleStatus(status: String) {
        when {
            status == "READY" -> onStatus(VpnStatus.STARTING, null)
            status == "TUNNEL_CONNECTED" -> onStatus(VpnStatus.RELAY_READY, null)
            status == "TUNNEL_LOST" -> onStatus(VpnStatus.LOST, null)
            status.startsWith("ERROR:") -> onStatus(VpnStatus.FAILED, status.removePrefix("ERROR:"))
        }
    }

    @Synchronized
    fun stop() {
        isRunning = false
        val p = process
        process = null
        p?.destroy()
        try {
            // Allows 1.5 s for a normal exit, then kills the process forcibly and waits 0.5 s
            // more. stop() can therefore block for about 2 s. Exceptions are swallowed.
            if (p != null && !p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                p.waitFor(500, TimeUnit.MILLISECONDS)
            }
        } catch (_: Exception) {
        }
        // With `thread` cleared, a still-running reader thread sees itself as stale and reports
        // nothing.
        thread?.interrupt()
        thread = null
    }

    private companion object {
        const val TAG = "WGateTurn"
    }
}
