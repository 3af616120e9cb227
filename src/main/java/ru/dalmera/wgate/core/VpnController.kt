package ru.dalmera.wgate.core

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat

/**
 * Публичный API управления VPN.
 *
 * Обёртка над WGateVpnService через Intent / ContextCompat.
 */
object VpnController {

    /** Возвращает Intent, если разрешение ещё не выдано, иначе null. */
    fun prepare(context: Context): Intent? = VpnService.prepare(context)

    /**
     * Подключить VPN.
     *
     * @param joinLink    join-ссылка.
     * @param turnPeer    TURN peer; может быть null.
     * @param method      способ транспорта.
     */
    fun start(context: Context, joinLink: String, turnPeer: String?, method: TransportMethod) {
        // All connect variants send the same action; the "method" extra selects the transport.
        val intent = Intent(context, WGateVpnService::class.java).apply {
            action = WGateVpnService.ACTION_CONNECT
            putExtra(WGateVpnService.EXTRA_JOIN_LINK, joinLink)
            putExtra(WGateVpnService.EXTRA_TURN_PEER, turnPeer)
            putExtra(WGateVpnService.EXTRA_METHOD, method.name)
        }
        // A foreground-service start obliges the service to call startForeground promptly, or
        // Android stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Подключить VPN через Hysteria2.
     *
     * @param credentialUri  ссылка Hysteria2.
     */
    fun startHysteria(context: Context, credentialUri: String) {
        val intent = Intent(context, WGateVpnService::class.java).apply {
            action = WGateVpnService.ACTION_CONNECT
            putExtra(WGateVpnService.EXTRA_METHOD, TransportMethod.HYSTERIA.name)
            putExtra(WGateVpnService.EXTRA_HYSTERIA_URI, credentialUri)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Подключить VPN через VLESS.
     *
     * @param credentialUri  `vless://uuid@host:port/?encryption=...&security=reality|tls&pbk=...&sid=...`
     */
    fun startVless(context: Context, credentialUri: String) {
        val intent = Intent(context, WGateVpnService::class.java).apply {
            action = WGateVpnService.ACTION_CONNECT
            putExtra(WGateVpnService.EXTRA_METHOD, TransportMethod.VLESS.name)
            putExtra(WGateVpnService.EXTRA_VLESS_URI, credentialUri)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Подключить VPN через AmneziaWG.
     *
     * @param rawConf  сырой .conf AmneziaWG.
     */
    fun startAmneziawg(context: Context, rawConf: String) {
        val intent = Intent(context, WGateVpnService::class.java).apply {
            action = WGateVpnService.ACTION_CONNECT
            putExtra(WGateVpnService.EXTRA_METHOD, TransportMethod.AMNEZIAWG.name)
            putExtra(WGateVpnService.EXTRA_AWG_CONF, rawConf)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /** Остановить VPN. */
    fun stop(context: Context) {
        val intent = Intent(context, WGateVpnService::class.java).apply {
            action = WGateVpnService.ACTION_DISCONNECT
        }
        // A plain start is used here, since no new foreground work begins.
        context.startService(intent)
    }
}
