/*
 * Runs a foreground VPN service that starts one relay or proxy controller chosen by the start
 * intent and reacts to the statuses it reports. For VLESS, Hysteria, TURN and WebRTC, the tun
 * interface is established only on RELAY_READY, and bringUpVpn hands its detached descriptor to
 * Dramevik's tun2socks, which bridges it to the local SOCKS port. For AMNEZIAWG, the interface is
 * built first and its descriptor goes straight to AwgController. Losses under VLESS, Hysteria and
 * AMNEZIAWG go through scheduleReconnect's backoff, while a TURN failure or timeout under AUTO
 * falls back once to WebRTC. teardown stops every controller and resets the session flags and
 * counters so a later start command can begin again.
 */
package ru.dalmera.wgate.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import dramevik.Dramevik

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.util.zip.Inflater

import kotlin.concurrent.thread

import org.json.JSONObject

import ru.dalmera.wgate.MainActivity
import ru.dalmera.wgate.R
import ru.dalmera.wgate.WGateApp
import ru.dalmera.wgate.data.Whitelist

/**
 * Foreground VpnService that brings up one of the transports (TURN / WebRTC relay,
 * VLESS, Hysteria, AmneziaWG) and routes device traffic through it.
 */
class WGateVpnService : VpnService() {

    /**
     * Only one of these five controller fields is set at a time. connect starts one only when all
     * are null, and fallbackToWebRTC clears turnRelay before starting WebRTC. onStartCommand,
     * connect and onDestroy treat any non-null one as a running session.
     */
    private var turnRelay: TurnRelayController? = null
    private var webrtcRelay: HeadlessRelayController? = null
    private var vlessCtl: VlessController? = null
    private var hysteriaCtl: HysteriaController? = null
    private var awgCtl: AwgController? = null
    /**
     * Holds the interface only between establish and detachFd. The raw descriptor is then handed
     * to tun2socks or AwgController and this field is cleared, so teardown does not close it.
     */
    private var vpnFd: ParcelFileDescriptor? = null
    private var tun2socksThread: Thread? = null
    /**
     * Main-looper handler for the TURN timeout, the reconnect backoff and the notification ticks;
     * teardown removes all three callbacks from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Session link for TURN and WebRTC. WebRTC also sends it through sendJoin once its controller
     * reports STARTING.
     */
    private var joinLink: String = ""
    /**
     * Null selects WebRTC under AUTO and fails the session under TURN; see connect.
     */
    private var turnPeer: String? = null
    private var vlessUri: String? = null
    private var hysteriaUri: String? = null
    /**
     * startAmneziawg replaces this with the decoded, endpoint-resolved text, so reconnects reuse
     * that text without decoding or resolving again.
     */
    private var awgConf: String? = null
    /**
     * Parsed on each accepted start command. It decides which start function connect calls,
     * whether reconnectRunnable acts, whether TURN failures fall back, and the notification label.
     */
    private var method: TransportMethod = TransportMethod.AUTO
    /**
     * Becomes true once a tun interface is established. Callbacks check it so a second RELAY_READY
     * only marks CONNECTED instead of building another interface. notifTickRunnable stops
     * reposting once it turns false.
     */
    @Volatile private var vpnUp = false
    /**
     * Set by the first fallbackToWebRTC, so a TURN failure and the timeout can trigger the switch
     * only once per session; teardown clears it.
     */
    @Volatile private var fallbackStarted = false
    /**
     * Counts scheduled reconnects since the last RELAY_READY. It sets the backoff delay and, on
     * FAILED, the MAX_RECONNECT cutoff; LOST reports schedule a reconnect whatever the count.
     */
    @Volatile private var reconnectAttempts = 0
    private val MAX_RECONNECT = 5

    /**
     * Wall-clock milliseconds of the last bring-up, used for the duration shown in the
     * notification; teardown sets it to 0.
     */
    @Volatile private var connectedAt = 0L
    /**
     * Repaints the notification every 2 s and reposts itself only while vpnUp is true. teardown
     * also removes any pending run.
     */
    private val notifTickRunnable = object : Runnable {
        override fun run() {
            // A failing repaint is swallowed, so the chain of reposts continues.
            runCatching { refreshNotificationForState() }
            if (vpnUp) handler.postDelayed(this, 2_000)
        }
    }

    /**
     * Fires 20 s after startTurn. It does nothing once connected or once fallback has already
     * begun. As with a TURN failure, only AUTO falls back to WebRTC; an explicit TURN choice fails.
     */
    private val turnTimeout = Runnable {
        if (!fallbackStarted && VpnState.status.value != VpnStatus.CONNECTED) {
            if (method == TransportMethod.AUTO) fallbackToWebRTC("TURN не поднялся за отведённое время")
            else { VpnState.set(VpnStatus.FAILED, "TURN не поднялся за отведённое время"); teardown(); stopSelf() }
        }
    }

    /**
     * Posted by scheduleReconnect. Only VLESS, HYSTERIA and AMNEZIAWG have a branch; any other
     * method does nothing. Each branch stops the current controller and starts a fresh one with
     * callbacks like its start function's, but LOST pushes no notification here. A missing URI or
     * conf just ends the run.
     */
    private val reconnectRunnable = Runnable {
        if (method == TransportMethod.VLESS) {
            val uri = vlessUri ?: return@Runnable
            Log.i(TAG, "Vless reconnect attempt ${reconnectAttempts + 1}")
            VpnState.set(VpnStatus.CONNECTING, "Переподключение…")
            // A failing stop is ignored, so the replacement controller still starts.
            runCatching { vlessCtl?.stop() }
            vlessCtl = null
            vlessCtl = VlessController(
                context = this,
                nativeLibDir = applicationInfo.nativeLibraryDir,
            ) { status, msg ->
                when (status) {
                    VpnStatus.RELAY_READY -> {
                        reconnectAttempts = 0
                        // After a VLESS reconnect the tun interface was kept and vpnUp is still
                        // true, so only the status flips to CONNECTED.
                        if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                    }
                    VpnStatus.LOST -> {
                        VpnState.set(VpnStatus.LOST)
                        scheduleReconnect()
                    }
                    VpnStatus.FAILED -> {
                        if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                        else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                    }
                    else -> VpnState.set(status, msg)
                }
            }.also { it.start(uri) }
        } else if (method == TransportMethod.HYSTERIA) {
            val uri = hysteriaUri ?: return@Runnable
            Log.i(TAG, "Hysteria reconnect attempt ${reconnectAttempts + 1}")
            VpnState.set(VpnStatus.CONNECTING, "Переподключение…")
            runCatching { hysteriaCtl?.stop() }
            hysteriaCtl = null
            hysteriaCtl = HysteriaController(
                context = this,
                nativeLibDir = applicationInfo.nativeLibraryDir,
            ) { status, msg ->
                when (status) {
                    VpnStatus.RELAY_READY -> {
                        reconnectAttempts = 0
                        if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                    }
                    VpnStatus.LOST -> {
                        VpnState.set(VpnStatus.LOST)
                        scheduleReconnect()
                    }
                    VpnStatus.FAILED -> {
                        if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                        else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                    }
                    else -> VpnState.set(status, msg)
                }
            }.also { it.start(uri) }
        } else if (method == TransportMethod.AMNEZIAWG) {
            val conf = awgConf ?: return@Runnable
            Log.i(TAG, "AWG reconnect attempt ${reconnectAttempts + 1}")
            VpnState.set(VpnStatus.CONNECTING, "Переподключение…")
            runCatching { awgCtl?.stop() }
            awgCtl = null
            // AwgController takes the tun descriptor itself, so this branch drops tun2socks and
            // the old interface and builds a fresh descriptor for the new controller.
            runCatching { Dramevik.stopTun2Socks() }
            runCatching { vpnFd?.close() }
            vpnFd = null
            vpnUp = false
            // On a failed establish, bringUpVpnForAwg has already reported FAILED, torn down and
            // stopped the service, so null just ends this run.
            val fd = bringUpVpnForAwg() ?: return@Runnable
            awgCtl = AwgController(this) { status, msg ->
                when (status) {
                    VpnStatus.RELAY_READY -> {
                        reconnectAttempts = 0
                        VpnState.set(VpnStatus.CONNECTED)
                    }
                    VpnStatus.LOST -> {
                        VpnState.set(VpnStatus.LOST)
                        scheduleReconnect()
                    }
                    VpnStatus.FAILED -> {
                        if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                        else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                    }
                    else -> VpnState.set(status, msg)
                }
            }.also { it.start(fd, conf) }
        }
    }

    /**
     * Returns START_STICKY for an accepted or already-running start. A refused start reports
     * FAILED, stops the service and returns START_NOT_STICKY. On a sticky restart the intent is
     * null, so the method falls to AUTO and the blank-link path reports FAILED.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                teardown()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // A start command arriving while any transport exists changes nothing: the running one
        // keeps its method and credentials.
        if (turnRelay != null || webrtcRelay != null || hysteriaCtl != null || vlessCtl != null || awgCtl != null) return START_STICKY
        // valueOf throws for an unknown or differently cased name, and runCatching turns that into
        // AUTO. A missing extra becomes "" and yields AUTO, and so does "vless" in lower case.
        method = runCatching {
            TransportMethod.valueOf(intent?.getStringExtra(EXTRA_METHOD) ?: "")
        }.getOrDefault(TransportMethod.AUTO)

        // Each method requires its own non-blank extra; the other methods' extras are not read.
        if (method == TransportMethod.VLESS) {
            val uri = intent?.getStringExtra(EXTRA_VLESS_URI).orEmpty()
            if (uri.isBlank()) {
                VpnState.set(VpnStatus.FAILED, "Нет credential для VLESS")
                stopSelf()
                return START_NOT_STICKY
            }
            vlessUri = uri
            connect()
        } else if (method == TransportMethod.HYSTERIA) {
            val uri = intent?.getStringExtra(EXTRA_HYSTERIA_URI).orEmpty()
            if (uri.isBlank()) {
                VpnState.set(VpnStatus.FAILED, "Нет credential для Hysteria")
                stopSelf()
                return START_NOT_STICKY
            }
            hysteriaUri = uri
            connect()
        } else if (method == TransportMethod.AMNEZIAWG) {
            val conf = intent?.getStringExtra(EXTRA_AWG_CONF).orEmpty()
            if (conf.isBlank()) {
                VpnState.set(VpnStatus.FAILED, "Нет credential для AmneziaWG")
                stopSelf()
                return START_NOT_STICKY
            }
            awgConf = conf
            connect()
        } else {
            val link = intent?.getStringExtra(EXTRA_JOIN_LINK).orEmpty()
            if (link.isBlank()) {
                VpnState.set(VpnStatus.FAILED, "Нет ссылки сессии")
                stopSelf()
                return START_NOT_STICKY
            }
            joinLink = link
            // A blank peer is stored as null, so connect treats it like a missing one.
            turnPeer = intent?.getStringExtra(EXTRA_TURN_PEER)?.takeIf { it.isNotBlank() }
            connect()
        }
        return START_STICKY
    }

    /**
     * Repeats the running-controller check, so a second call cannot start a parallel transport.
     * The foreground notification is posted before any controller starts.
     */
    private fun connect() {
        if (turnRelay != null || webrtcRelay != null || hysteriaCtl != null || vlessCtl != null || awgCtl != null) return
        startForegroundCompat()
        VpnState.set(VpnStatus.CONNECTING)
        // VLESS, HYSTERIA and AMNEZIAWG return here and never consult turnPeer.
        if (method == TransportMethod.HYSTERIA) { startHysteria(); return }
        if (method == TransportMethod.VLESS) { startVless(); return }
        if (method == TransportMethod.AMNEZIAWG) { startAmneziawg(); return }
        // For the remaining methods, WEBRTC always uses WebRTC, even when a peer is given. TURN
        // needs a peer. AUTO uses TURN when a peer exists and WebRTC otherwise.
        val peer = turnPeer
        when {
            method == TransportMethod.WEBRTC -> startWebRTC()
            peer == null && method == TransportMethod.TURN -> {
                VpnState.set(VpnStatus.FAILED, "Нет адреса TURN-сервера")
                teardown(); stopSelf()
            }
            peer != null -> startTurn(peer)
            else -> startWebRTC()
        }
    }

    /**
     * Unlike the other methods, the tun interface is established before the controller starts.
     * RELAY_READY then only marks CONNECTED and starts traffic monitoring and notification ticks.
     */
    private fun startAmneziawg() {
        val conf = awgConf ?: run {
            VpnState.set(VpnStatus.FAILED, "Нет AWG conf")
            teardown(); stopSelf(); return
        }
        val resolved = preResolveEndpoint(conf)
        awgConf = resolved
        val fd = bringUpVpnForAwg() ?: return
        awgCtl = AwgController(this) { status, msg ->
            when (status) {
                VpnStatus.RELAY_READY -> {
                    reconnectAttempts = 0
                    // connectedAt is set here because this path never calls bringUpVpn.
                    connectedAt = System.currentTimeMillis()
                    VpnState.set(VpnStatus.CONNECTED)
                    TrafficMonitor.start()
                    refreshNotificationForState()
                    handler.postDelayed(notifTickRunnable, 2_000)
                }
                VpnStatus.LOST -> {
                    VpnState.set(VpnStatus.LOST)
                    pushNotification(
                        "Связь потеряна",
                        "Переподключаемся…",
                    )
                    scheduleReconnect()
                }
                VpnStatus.FAILED -> {
                    if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                    else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                }
                else -> VpnState.set(status, msg)
            }
        }.also { it.start(fd, resolved) }
    }

    /** Replace Endpoint = hostname:port with a numeric IPv4 address. */
    private fun preResolveEndpoint(conf: String): String {
        // Decode Amnezia vpn:// deep-link format first
        @Suppress("NAME_SHADOWING")
        val conf = if (conf.startsWith("vpn://", ignoreCase = true)) {
            // Any decode error returns the input unchanged, with no endpoint lookup.
            try {
                decodeVpnUrlToConf(conf)
            } catch (e: Exception) {
                Log.w(TAG, "decode vpn:// failed: ${e.message}, sending as-is")
                return conf
            }
        } else conf

        // Matches an Endpoint line whose host contains no colon. For example, "Endpoint =
        // example.org:443" gives host example.org and port 443. A bracketed IPv6 endpoint does not
        // match, so the conf is returned untouched.
        val re = Regex("""(?m)^\s*Endpoint\s*=\s*([^:\s]+):(\d+)""")
        val m = re.find(conf) ?: return conf
        val host = m.groupValues[1]
        val port = m.groupValues[2]
        // A dotted-quad host is already numeric, so no lookup is done. The pattern checks shape
        // only, not octet ranges.
        if (Regex("""\d+\.\d+\.\d+\.\d+""").matches(host)) return conf

        // Resolve on a worker thread, waiting at most 5 s for the result.
        var ipResult: String? = null
        // If the lookup is still running after 5 s, join returns with ipResult still null, and the
        // conf is sent unresolved.
        val t = Thread { ipResult = resolveHost(host) }
        t.start(); runCatching { t.join(5_000) }
        val ip = ipResult ?: return conf
        Log.i(TAG, "pre-resolved $host -> $ip")
        return re.replace(conf, "Endpoint = $ip:$port")
    }

    /** Blocking DNS lookup of the first IPv4 address; null on failure. */
    private fun resolveHost(host: String): String? = try {
        // A host with only IPv6 addresses yields null, and the conf keeps its hostname.
        InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        Log.w(TAG, "DNS pre-resolve $host failed: ${e.javaClass.simpleName}: ${e.message}")
        null
    }

    private fun decodeVpnUrlToConf(url: String): String {
        val b64 = url.removePrefix("vpn://").removePrefix("VPN://")
        // Restores the padding stripped from the link. A length of 10 gives (4 - 2) % 4 = 2 '='
        // signs; a multiple of 4 gives none.
        val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
        val bytes = Base64.decode(padded, Base64.URL_SAFE)
        // Skip the 4-byte prefix before the zlib data.
        val compressed = bytes.copyOfRange(4, bytes.size)
        val inf = Inflater()
        inf.setInput(compressed)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                // inflate returns 0 while unfinished when it needs more input or a dictionary, so
                // breaking keeps a truncated stream from looping forever.
                if (n == 0) break
                out.write(buf, 0, n)
            }
        } finally {
            // Corrupt data makes inflate throw; the inflater's native memory is freed either way.
            inf.end()
        }
        // The inflated bytes are read as UTF-8 JSON. dns1 and dns2 fall back to defaults, but a
        // missing containers array throws.
        val json = JSONObject(out.toByteArray().toString(Charsets.UTF_8))
        val dns1 = json.optString("dns1", "1.1.1.1")
        val dns2 = json.optString("dns2", "8.8.8.8")
        val containers = json.getJSONArray("containers")
        for (i in 0 until containers.length()) {
            val c = containers.getJSONObject(i)
            // A container carrying an awg object qualifies whatever its name. A container named
            // amnezia-awg without that object makes getJSONObject throw.
            if (c.optString("container") == "amnezia-awg" || c.has("awg")) {
                val inner = c.getJSONObject("awg").optString("last_config")
                if (inner.isNotEmpty()) {
                    val confJson = JSONObject(inner)
                    return confJson.getString("config")
                        .replace("\$PRIMARY_DNS", dns1)
                        .replace("\$SECONDARY_DNS", dns2)
                }
            }
        }
        // With no usable container the link comes back as-is, and preResolveEndpoint passes it on
        // without resolving anything.
        return url
    }

    private fun bringUpVpnForAwg(): Int? {
        val addrRegex = Regex("""(?m)^Address\s*=\s*([^/\s]+)/?(\d+)?""")
        val addrMatch = awgConf?.let { addrRegex.find(it) }
        val localAddr = addrMatch?.groupValues?.get(1) ?: Const.VPN_ADDRESS
        val prefixLen = addrMatch?.groupValues?.get(2)?.toIntOrNull() ?: Const.VPN_PREFIX

        val builder = Builder()
            .setSession(Const.VPN_SESSION)
            .addAddress(localAddr, prefixLen)
            .addRoute("0.0.0.0", 0)
            .setMtu(1420)
            .addDnsServer(Const.DNS_PRIMARY)
            .addDnsServer(Const.DNS_SECONDARY)

        // The app itself is excluded, as in bringUpVpn, so its own connections bypass the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
        // Each exclusion is wrapped separately: addDisallowedApplication throws for a package that
        // is not installed, and one missing whitelist entry must not stop the rest.
        Whitelist.appPackages.forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }
        // excludeRoute exists only from API 33; on older versions the whitelisted CIDRs stay
        // inside the tunnel. An address that fails to parse, or a bad prefix, skips only that
        // entry.
        if (Build.VERSION.SDK_INT >= 33) {
            Whitelist.cidrs.forEach { (a, p) ->
                runCatching { builder.excludeRoute(IpPrefix(InetAddress.getByName(a), p)) }
            }
        }

        // establish returns null when VPN permission is not granted or was revoked; that case and
        // an exception both end the session.
        val pfd = try {
            builder.establish() ?: run {
                VpnState.set(VpnStatus.FAILED, "VPN не поднялся (нет разрешения?)")
                teardown(); stopSelf(); return null
            }
        } catch (e: Exception) {
            VpnState.set(VpnStatus.FAILED, "VPN: ${e.message}")
            teardown(); stopSelf(); return null
        }
        vpnFd = pfd
        vpnUp = true
        // detachFd gives up the ParcelFileDescriptor's ownership of the descriptor. vpnFd is
        // cleared so teardown does not close a descriptor the controller is using.
        val fd = pfd.detachFd()
        vpnFd = null
        return fd
    }

    /**
     * Starts the controller first; the tun interface is established only on RELAY_READY, through
     * bringUpVpn. LOST always schedules a reconnect. FAILED retries until reconnectAttempts
     * reaches MAX_RECONNECT, then ends the session.
     */
    private fun startVless() {
        val uri = vlessUri ?: run {
            VpnState.set(VpnStatus.FAILED, "Нет vless URI")
            teardown(); stopSelf(); return
        }
        vlessCtl = VlessController(
            context = this,
            nativeLibDir = applicationInfo.nativeLibraryDir,
        ) { status, msg ->
            when (status) {
                VpnStatus.RELAY_READY -> {
                    // A working relay resets the backoff, so the next loss starts again at 3 s.
                    reconnectAttempts = 0
                    if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                }
                VpnStatus.LOST -> {
                    VpnState.set(VpnStatus.LOST)
                    pushNotification(
                        "Связь потеряна",
                        "Переподключаемся…",
                    )
                    scheduleReconnect()
                }
                VpnStatus.FAILED -> {
                    // After five scheduled reconnects reconnectAttempts is 5, so the next FAILED
                    // is final.
                    if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                    else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                }
                else -> VpnState.set(status, msg)
            }
        }.also { it.start(uri) }
    }

    /**
     * Same flow as startVless, using HysteriaController and the Hysteria URI.
     */
    private fun startHysteria() {
        val uri = hysteriaUri ?: run {
            VpnState.set(VpnStatus.FAILED, "Нет hysteria URI")
            teardown(); stopSelf(); return
        }
        hysteriaCtl = HysteriaController(
            context = this,
            nativeLibDir = applicationInfo.nativeLibraryDir,
        ) { status, msg ->
            when (status) {
                VpnStatus.RELAY_READY -> {
                    reconnectAttempts = 0
                    if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                }
                VpnStatus.LOST -> {
                    VpnState.set(VpnStatus.LOST)
                    pushNotification(
                        "Связь потеряна",
                        "Переподключаемся…",
                    )
                    scheduleReconnect()
                }
                VpnStatus.FAILED -> {
                    if (reconnectAttempts < MAX_RECONNECT) scheduleReconnect()
                    else { VpnState.set(VpnStatus.FAILED, msg); teardown(); stopSelf() }
                }
                else -> VpnState.set(status, msg)
            }
        }.also { it.start(uri) }
    }

    // Exponential backoff: 3 s, 6 s, 12 s, 24 s, then 48 s.
    private fun scheduleReconnect() {
        // Incremented before the delay is computed, so the first attempt uses shift 0. Attempt 2
        // gives 1000 shl 1 = 2000, times 3 = 6000 ms. From attempt 5 on the shift is capped at 4,
        // so every later delay is 48 s.
        reconnectAttempts++
        val delayMs = 1_000L shl (reconnectAttempts - 1).coerceAtMost(4)
        // Any pending reconnect is replaced, so several reports before it fires lead to one
        // attempt, each pushing the delay further out.
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, delayMs * 3)
    }

    /**
     * Starts the TURN relay with the join link and peer, then arms turnTimeout. TURN losses only
     * update status and the notification; reconnectRunnable has no branch for TURN or AUTO.
     */
    private fun startTurn(peer: String) {
        turnRelay = TurnRelayController(
            nativeLibDir = applicationInfo.nativeLibraryDir,
        ) { status, msg ->
            when (status) {
                VpnStatus.RELAY_READY -> {
                    // Cancels the timeout, so a connected TURN session is not later treated as
                    // stalled.
                    handler.removeCallbacks(turnTimeout)
                    if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                }
                VpnStatus.LOST -> {
                    VpnState.set(VpnStatus.LOST)
                    pushNotification(
                        "Связь потеряна",
                        "Переподключаемся…",
                    )
                }
                VpnStatus.FAILED -> {
                    // Only AUTO may switch transport. An explicit TURN choice, or a failure after
                    // fallback has begun, ends the session.
                    if (method == TransportMethod.AUTO && !fallbackStarted) {
                        fallbackToWebRTC(msg ?: "TURN сбой")
                    } else {
                        VpnState.set(VpnStatus.FAILED, msg)
                        teardown(); stopSelf()
                    }
                }
                else -> VpnState.set(status, msg)
            }
        }.also { it.start(joinLink, peer) }
        // Armed after the controller starts; RELAY_READY, fallback and teardown each cancel it.
        handler.postDelayed(turnTimeout, Const.TURN_CONNECT_TIMEOUT_MS)
    }

    /**
     * Guarded so that a TURN failure and the timeout firing close together switch transport only
     * once. The TURN controller is stopped and cleared before WebRTC starts, so the
     * running-controller checks still see a single transport.
     */
    private fun fallbackToWebRTC(reason: String) {
        if (fallbackStarted) return
        fallbackStarted = true
        handler.removeCallbacks(turnTimeout)
        Log.w(TAG, "TURN -> WebRTC fallback: $reason")
        pushNotification("Запасной канал", "Переключаемся на WebRTC")
        runCatching { turnRelay?.stop() }
        turnRelay = null
        startWebRTC()
    }

    /**
     * Starts the WebRTC relay with no arguments and sends the join link only after it reports
     * STARTING. FAILED here is always final, and LOST is not retried by this service.
     */
    private fun startWebRTC() {
        webrtcRelay = HeadlessRelayController(
            nativeLibDir = applicationInfo.nativeLibraryDir,
        ) { status, msg ->
            when (status) {
                VpnStatus.RELAY_READY -> {
                    if (!vpnUp) bringUpVpn() else VpnState.set(VpnStatus.CONNECTED)
                }
                VpnStatus.LOST -> {
                    VpnState.set(VpnStatus.LOST)
                    pushNotification(
                        "Связь потеряна",
                        "Переподключаемся…",
                    )
                }
                VpnStatus.FAILED -> {
                    VpnState.set(VpnStatus.FAILED, msg)
                    teardown(); stopSelf()
                }
                VpnStatus.STARTING -> webrtcRelay?.sendJoin(joinLink)
                else -> VpnState.set(status, msg)
            }
        }.also { it.start() }
    }

    /**
     * Runs on the first RELAY_READY of the VLESS, Hysteria, TURN and WebRTC paths. It establishes
     * the tun interface, starts tun2socks on its own thread to bridge it to the local SOCKS port,
     * then starts traffic monitoring and notification ticks.
     */
    private fun bringUpVpn() {
        val builder = Builder()
            .setSession(Const.VPN_SESSION)
            .addAddress(Const.VPN_ADDRESS, Const.VPN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .setMtu(Const.VPN_MTU)
            .addDnsServer(Const.DNS_PRIMARY)
            .addDnsServer(Const.DNS_SECONDARY)

        // Self-bypass: WGate's own traffic bypasses the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
        Whitelist.appPackages.forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }

        // The same per-entry API 33 route exclusion as in bringUpVpnForAwg.
        if (Build.VERSION.SDK_INT >= 33) {
            Whitelist.cidrs.forEach { (a, p) ->
                runCatching { builder.excludeRoute(IpPrefix(InetAddress.getByName(a), p)) }
            }
        }

        val pfd = try {
            builder.establish()
                ?: run {
                    VpnState.set(VpnStatus.FAILED, "VPN не поднялся (нет разрешения?)")
                    teardown(); stopSelf(); return
                }
        } catch (e: Exception) {
            VpnState.set(VpnStatus.FAILED, "VPN: ${e.message}")
            teardown(); stopSelf(); return
        }
        vpnFd = pfd
        vpnUp = true

        // The same ownership handoff as in bringUpVpnForAwg; the raw descriptor goes to tun2socks
        // and vpnFd is cleared.
        val tunFd = pfd.detachFd()
        vpnFd = null

        // The thread starts and this method carries on without waiting, so CONNECTED is set below
        // straight away. The thread's own update runs whenever startTun2Socks returns or throws,
        // and an exception turns the status to LOST.
        tun2socksThread = thread(name = "wgate-tun2socks") {
            try {
                // The SOCKS port is the one every transport listens on (Const.SOCKS_PORT).
                Dramevik.startTun2Socks(
                    tunFd.toLong(),
                    Const.SOCKS_PORT.toLong(),
                    1080L,
                    "",
                    "",
                )
                VpnState.set(VpnStatus.CONNECTED)
            } catch (e: Exception) {
                Log.e(TAG, "tun2socks: ${e.message}")
                VpnState.set(VpnStatus.LOST, e.message)
            }
        }
        VpnState.set(VpnStatus.CONNECTED)
        TrafficMonitor.start()
        connectedAt = System.currentTimeMillis()
        refreshNotificationForState()
        handler.postDelayed(notifTickRunnable, 2_000)
    }

    /**
     * Cancels timers and monitoring first, so no pending callback restarts anything. Then it stops
     * every controller, tun2socks and the descriptor, each inside runCatching so one failing stop
     * cannot skip the rest. It resets vpnUp, fallbackStarted, reconnectAttempts and connectedAt,
     * but keeps the method and credentials.
     */
    private fun teardown() {
        TrafficMonitor.stop()
        handler.removeCallbacks(turnTimeout)
        handler.removeCallbacks(reconnectRunnable)
        handler.removeCallbacks(notifTickRunnable)
        reconnectAttempts = 0
        connectedAt = 0L
        runCatching { turnRelay?.stop() }; turnRelay = null
        runCatching { webrtcRelay?.stop() }; webrtcRelay = null
        runCatching { hysteriaCtl?.stop() }; hysteriaCtl = null
        runCatching { vlessCtl?.stop() }; vlessCtl = null
        runCatching { awgCtl?.stop() }; awgCtl = null
        runCatching { Dramevik.stopTun2Socks() }
        tun2socksThread = null
        runCatching { vpnFd?.close() }; vpnFd = null
        vpnUp = false
        fallbackStarted = false
        // STOP_FOREGROUND_REMOVE also removes the NOTIF_ID notification that pushNotification
        // updates.
        stopForegroundCompat()
        // A failure reported just before teardown stays visible with its message.
        if (VpnState.status.value != VpnStatus.FAILED) VpnState.set(VpnStatus.IDLE)
    }

    /**
     * Runs when VPN permission is revoked; the session is torn down and the service stopped.
     */
    override fun onRevoke() { teardown(); stopSelf(); super.onRevoke() }
    override fun onDestroy() {
        // teardown runs only if something is still live, so a service already torn down on a
        // failure path is not reset again.
        if (vpnUp || turnRelay != null || webrtcRelay != null || hysteriaCtl != null || vlessCtl != null || awgCtl != null) teardown()
        super.onDestroy()
    }

    private fun startForegroundCompat() {
        // From API 34 a foreground service must declare a type, here special use; earlier versions
        // pass 0.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        ServiceCompat.startForeground(
            this, NOTIF_ID,
            buildNotification("Подключение…", "Поднимаем защищённый канал"),
            type,
        )
    }

    private fun stopForegroundCompat() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Reposts under NOTIF_ID, replacing the foreground notification; any failure is ignored.
     */
    private fun pushNotification(title: String, text: String, bigText: String? = null) {
        runCatching {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, buildNotification(title, text, bigText))
        }
    }

    /**
     * Connecting-type states show the connecting text, LOST shows the retry text, and CONNECTED
     * shows a live summary. IDLE, FAILED and any other status leave the current notification
     * unchanged.
     */
    private fun refreshNotificationForState() {
        when (VpnState.status.value) {
            VpnStatus.CONNECTING, VpnStatus.STARTING, VpnStatus.RELAY_READY ->
                pushNotification("Подключение…", "Поднимаем защищённый канал")
            VpnStatus.LOST ->
                pushNotification("Связь потеряна", "Переподключаемся…")
            VpnStatus.CONNECTED -> {
                val proto = protoLabel()
                val dur = formatDuration(System.currentTimeMillis() - connectedAt)
                val snap = TrafficMonitor.snap.value
                val title = "$proto · $dur"
                val text = "↑ ${humanRate(snap.upRateBps)}    ↓ ${humanRate(snap.downRateBps)}"
                val big = buildString {
                    append("Канал: $proto\n")
                    append("Подключено: $dur\n\n")
                    append("↑ ${humanRate(snap.upRateBps)} · всего ${humanBytes(snap.upTotal)}\n")
                    append("↓ ${humanRate(snap.downRateBps)} · всего ${humanBytes(snap.downTotal)}")
                }
                pushNotification(title, text, big)
            }
            else -> {}
        }
    }

    /**
     * AUTO, TURN and WEBRTC share one label, so the notification does not show whether fallback
     * happened.
     */
    private fun protoLabel(): String = when (method) {
        TransportMethod.AMNEZIAWG -> "AmneziaWG VPN"
        TransportMethod.VLESS -> "VLESS VPN"
        TransportMethod.HYSTERIA -> "Hysteria VPN"
        TransportMethod.AUTO, TransportMethod.TURN, TransportMethod.WEBRTC -> "Whitelist"
    }

    /**
     * Shows at most two units. 3,725,000 ms is 3725 s, so h = 1 and m = 2, giving "1 ч 02 мин"
     * with the seconds dropped. 125,000 ms gives "2 мин 05 с". A negative input clamps to "0 с".
     */
    private fun formatDuration(ms: Long): String {
        val totalSec = (ms / 1000).coerceAtLeast(0)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return when {
            h > 0 -> "%d ч %02d мин".format(h, m)
            m > 0 -> "%d мин %02d с".format(m, s)
            else -> "%d с".format(s)
        }
    }

    private fun buildNotification(title: String, text: String, bigText: String? = null): Notification {
        // Request codes 0 and 1 keep the open-app and disconnect PendingIntents distinct;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping this action delivers ACTION_DISCONNECT to onStartCommand, which tears down and
        // stops the service.
        val disconnect = PendingIntent.getService(
            this, 1,
            Intent(this, WGateVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce keeps the 2 s refreshes from alerting again; without bigText the
        // expanded view repeats the short text.
        return NotificationCompat.Builder(this, WGateApp.VPN_CHANNEL_ID)
            .setContentTitle("WGate · $title")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText ?: text))
            .setSmallIcon(R.drawable.ic_stat_wgate)
            .setColor(0xFF22D3EE.toInt())
            .setColorized(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(0, "Отключить", disconnect)
            .build()
    }

    /**
     * onStartCommand reads the EXTRA_* keys. ACTION_DISCONNECT is the action it handles, sent by
     * the notification's disconnect button. NOTIF_ID is shared by the foreground notification and
     * every later update.
     */
    companion object {
        const val ACTION_CONNECT = "ru.dalmera.wgate.CONNECT"
        const val ACTION_DISCONNECT = "ru.dalmera.wgate.DISCONNECT"
        const val EXTRA_JOIN_LINK = "join_link"
        const val EXTRA_TURN_PEER = "turn_peer"
        const val EXTRA_METHOD = "method"
        const val EXTRA_VLESS_URI = "vless_uri"
        const val EXTRA_HYSTERIA_URI = "hysteria_uri"
        const val EXTRA_AWG_CONF = "awg_conf"
        private const val NOTIF_ID = 1001
        private const val TAG = "WGateVpn"
    }
}
