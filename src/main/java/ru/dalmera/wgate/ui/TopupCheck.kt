package ru.dalmera.wgate.ui

import ru.dalmera.wgate.net.Wproxy

/**
 * Запрашивает у бэкенда статус платежа; при ошибке возвращает null.
 */
internal fun checkTopupOrNull(token: String, pid: String): Wproxy.TopupCheck? =
    runCatching { Wproxy.checkTopup(token, pid) }.getOrNull()
