/*
 * Samples this app's per-UID byte counters once a second and publishes upload and download rates
 * plus totals since start through a StateFlow. start() records baseline counters, resets the
 * snapshot and launches a sampling loop on Dispatchers.Default. stop() cancels that loop and
 * zeroes the snapshot. humanBytes and humanRate format the numbers for display.
 */
package ru.dalmera.wgate.core

import android.net.TrafficStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object TrafficMonitor {
    data class Snapshot(val upRateBps: Long, val downRateBps: Long, val upTotal: Long, val downTotal: Long)
    private val _snap = MutableStateFlow(Snapshot(0,0,0,0))
    val snap: StateFlow<Snapshot> = _snap
    private var job: Job? = null
    private var baseRx = 0L
    private var baseTx = 0L

    fun start() {
        stop()
        // Negative readings, such as TrafficStats.UNSUPPORTED (-1), are clamped to 0 so totals
        // never start below zero.
        baseRx = TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0)
        baseTx = TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0)
        _snap.value = Snapshot(0,0,0,0)
        job = CoroutineScope(Dispatchers.Default).launch {
            var prevRx = baseRx
            var prevTx = baseTx
            while (true) {
                delay(1000)
                val rx = TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0)
                val tx = TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0)
                // The difference over one delay(1000) tick is used directly as bytes per second. A
                // counter that drops gives 0 instead of a negative rate.
                val dRx = (rx - prevRx).coerceAtLeast(0)
                val dTx = (tx - prevTx).coerceAtLeast(0)
                _snap.value = Snapshot(
                    upRateBps = dTx,
                    downRateBps = dRx,
                    downTotal = (rx - baseRx).coerceAtLeast(0),
                    upTotal = (tx - baseTx).coerceAtLeast(0)
                )
                prevRx = rx; prevTx = tx
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _snap.value = Snapshot(0,0,0,0)
    }
}

fun humanBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var v = bytes.toDouble() / 1024.0
    var i = 0
    // 1,572,864 bytes gives 1536.0 KB, then one more division gives "1.5 MB". Division stops at
    // TB, so larger values print as thousands of TB.
    while (v >= 1024.0 && i < units.lastIndex) {
        v /= 1024.0; i++
    }
    return "%.1f %s".format(v, units[i])
}

fun humanRate(bps: Long): String = humanBytes(bps) + "/s"
