/*
 * Holds two fixed lists with no logic of their own: IPv4 and IPv6 network ranges, and Android
 * package names.
 */
package ru.dalmera.wgate.data

object Whitelist {

    // Network ranges as (address, prefix length)
    val cidrs: List<Pair<String, Int>> = listOf(
        "5.45.192.0" to 18,
        "5.255.192.0" to 18,
        "37.9.64.0" to 18,
        "37.140.128.0" to 18,
        "77.88.0.0" to 18,
        "87.250.224.0" to 19,
        "93.158.0.0" to 18,
        "95.108.128.0" to 17,
        "100.43.64.0" to 19,
        "141.8.128.0" to 18,
        "178.154.128.0" to 17,
        "213.180.192.0" to 19,
        "84.201.128.0" to 17,
        "130.193.32.0" to 19,
        "158.160.0.0" to 16,
        "51.250.0.0" to 16,
        "89.169.128.0" to 17,
        "2a02:6b8::" to 32,
    )

    /**
     * Entries are exact package identifiers under the inline category comments, and no identifier
     * appears twice.
     */
    val appPackages: List<String> = listOf(
        // банки
        "ru.sberbankmobile", "ru.sberbank.android",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.raiffeisennews",
        "ru.gazprombank.android.mobilebank.app",
        // госуслуги
        "ru.gosuslugi",
        // операторы
        "ru.rostel",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.yandex.taxi",
        "ru.yandex.yandexmaps",
        "ru.yandex.searchplugin",
        "com.yandex.browser",
        "ru.kinopoisk",
        "ru.yandex.market",
    )
}
