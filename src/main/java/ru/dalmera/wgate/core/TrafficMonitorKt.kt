package ru.dalmera.wgate.core

fun humanBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var v = bytes.toDouble() / 1024.0
    var i = 0
    // Stops at TB: 1536 gives "1.5 KB", and 2^50 gives "1024.0 TB".
    while (v >= 1024.0 && i < units.lastIndex) {
        v /= 1024.0; i++
    }
    return "%.1f %s".format(v, units[i])
}

fun humanRate(bps: Long): String = humanBytes(bps) + "/s"
