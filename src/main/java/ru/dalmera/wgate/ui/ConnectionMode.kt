package ru.dalmera.wgate.ui

/**
 * Режим подключения на главном экране. Хранится в Store.connectionMode как name в нижнем
 * регистре ("whitelist", "hysteria", ...), что совпадает с ключами протоколов подписок.
 */
enum class ConnectionMode { Whitelist, Hysteria, Vless, Amneziawg, Mtproto }
