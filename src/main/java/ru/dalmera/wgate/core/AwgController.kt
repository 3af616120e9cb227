package ru.dalmera.wgate.core

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.util.zip.Inflater
import org.json.JSONObject

class AwgController(
    private val context: Context,
    private val onLog: (String) -> Unit = {},
    private val onStatus: (VpnStatus, String?) -> Unit,
) {
    // -1 means no tunnel is up. Only the worker that is still current writes a non-negative
    // handle, and stop sets it back to -1.
    @Volatile private var handle: Int = -1
    // Marks which worker's result counts: stop clears it, and each worker compares itself with it
    // under the controller's lock.
    private var thread: Thread? = null
    // Becomes true as soon as start begins and false on stop or on any failure, so it means
    // "starting or started", not that traffic is flowing.
    @Volatile var isRunning: Boolean = false
        private set

    // Returns at once. Parse failures go to onStatus as FAILED instead of being thrown, and the
    // native result arrives later from the worker thread.
    fun start(tunFd: Int, configOrUri: String) {
        stop()
        isRunning = true

        val raw = if (configOrUri.startsWith("vpn://", ignoreCase = true)) {
            try {
                decodeVpnUrl(configOrUri)
            } catch (e: Exception) {
                onStatus(VpnStatus.FAILED, "Не распаковали vpn://: ${e.message}")
                isRunning = false
                return
            }
        } else configOrUri

        val uapi = try {
            buildUapiConfig(raw)
        } catch (e: Exception) {
            onStatus(VpnStatus.FAILED, "Битый AWG-конфиг: ${e.message}")
            isRunning = false
            return
        }

        Log.i(TAG, "Calling awgTurnOn with tunFd=$tunFd, uapi-bytes=${uapi.length}")
        // Ключи в лог не попадают
        val redacted = uapi.lineSequence().joinToString("\n") {
            // Only the values are masked; the key names stay, so the log still shows which keys
            // were sent.
            if (it.startsWith("private_key=") || it.startsWith("preshared_key=")) it.substringBefore('=') + "=<hidden>" else it
        }
        Log.d(TAG, "UAPI config:\n$redacted")
        // This is reported before the worker starts, so for a given start it always comes ahead of
        // that start's RELAY_READY or FAILED.
        onStatus(VpnStatus.STARTING, null)
        // Нативный запуск выполняется в отдельном потоке.
        Thread {
            try {
                val h = AwgBridge.nativeTurnOn(IFACE, tunFd, uapi)
                // A stop() (or a newer start) that came while awgTurnOn was working has let this
                // thread go: its tunnel is turned off at once and nothing is reported.
                synchronized(this@AwgController) {
                    if (thread !== Thread.currentThread()) {
                        if (h >= 0) runCatching { AwgBridge.nativeTurnOff(h) }
                        return@Thread
                    }
                    // The handle is stored while the lock is held, so a later stop will see it and
                    // turn the tunnel off.
                    if (h >= 0) handle = h
                }
                if (h < 0) {
                    onStatus(VpnStatus.FAILED, "awgTurnOn вернул -1, см. logcat (stderr libawg)")
                    isRunning = false
                } else {
                    Log.i(TAG, "awgTurnOn ok, handle=$h")
                    onStatus(VpnStatus.RELAY_READY, null)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "JNI awgTurnOn crash: ${e.message}", e)
                onStatus(VpnStatus.FAILED, "JNI: ${e.javaClass.simpleName}: ${e.message}")
                isRunning = false
            }
        }.also { thread = it }.start()
    }

    // The worker takes this same lock for its check. Either the worker stores its handle before
    // stop reads it, or it finds it has been let go and turns the tunnel off itself, so no handle
    // is left running unseen.
    @Synchronized
    fun stop() {
        // handle is cleared before nativeTurnOff, so a second stop does nothing; errors from the
        // native call are swallowed. A worker still inside awgTurnOn is let go.
        isRunning = false
        thread = null
        val h = handle
        handle = -1
        if (h >= 0) runCatching { AwgBridge.nativeTurnOff(h) }
    }

    /** AmneziaWG INI -> UAPI key=value для awgTurnOn. Ключи в base64 -> hex. */
    private fun buildUapiConfig(conf: String): String {
        var privKey = ""; var listenPort: Int? = null
        var jc: Int? = null; var jmin: Int? = null; var jmax: Int? = null
        var s1: Int? = null; var s2: Int? = null
        var h1: Long? = null; var h2: Long? = null; var h3: Long? = null; var h4: Long? = null
        var pubKey = ""; var psk = ""; var endpoint = ""; var keepalive: Int? = null
        val allowed = mutableListOf<String>()
        var section = ""

        // Section and key names are compared in lowercase. A repeated key overwrites the earlier
        // value, except AllowedIPs, which adds up over all lines. Values from several [Peer]
        // sections merge into one peer.
        conf.lineSequence().forEach { raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("[")) { section = line.trim('[', ']').lowercase(); return@forEach }
            val eq = line.indexOf('='); if (eq < 0) return@forEach
            val k = line.substring(0, eq).trim().lowercase()
            val v = line.substring(eq + 1).trim()
            when (section) {
                "interface" -> when (k) {
                    "privatekey" -> privKey = v
                    "listenport" -> listenPort = v.toIntOrNull()
                    "jc" -> jc = v.toIntOrNull()
                    "jmin" -> jmin = v.toIntOrNull()
                    "jmax" -> jmax = v.toIntOrNull()
                    "s1" -> s1 = v.toIntOrNull()
                    "s2" -> s2 = v.toIntOrNull()
                    "h1" -> h1 = v.toLongOrNull()
                    "h2" -> h2 = v.toLongOrNull()
                    "h3" -> h3 = v.toLongOrNull()
                    "h4" -> h4 = v.toLongOrNull()
                }
                "peer" -> when (k) {
                    "publickey" -> pubKey = v
                    "presharedkey" -> psk = v
                    "endpoint" -> endpoint = v
                    "allowedips" -> v.split(",").forEach { allowed.add(it.trim()) }
                    "persistentkeepalive" -> keepalive = v.toIntOrNull()
                }
            }
        }

        require(privKey.isNotEmpty()) { "нет Interface.PrivateKey" }
        require(pubKey.isNotEmpty()) { "нет Peer.PublicKey" }
        require(endpoint.isNotEmpty()) { "нет Peer.Endpoint" }
        // A missing ']' or a non-numeric port throws here; start reports that as a broken config.
        val (host, port) = parseEndpoint(endpoint)

        // Резолвим host в IPv4 заранее; если IPv4-адреса нет или резолв не удался, остаётся исходный host.
        var resolvedHost = host
        try {
            val addrs = InetAddress.getAllByName(host)
            Log.i(TAG, "resolved $host -> ${addrs.joinToString { it.hostAddress ?: "?" }}")
            addrs.firstOrNull { it is Inet4Address }?.hostAddress?.let { resolvedHost = it }
        } catch (e: Exception) {
            Log.e(TAG, "DNS resolve failed for $resolvedHost: ${e.message}")
        }
        Log.i(TAG, "endpoint hostIp=$resolvedHost port=$port")

        val sb = StringBuilder()
        // Every interface key is written before replace_peers and public_key, because in UAPI
        // public_key opens a peer, and all keys after it belong to that peer.
        sb.append("private_key=").append(b64ToHex(privKey)).append('\n')
        listenPort?.let { sb.append("listen_port=").append(it).append('\n') }
        jc?.let { sb.append("jc=").append(it).append('\n') }
        jmin?.let { sb.append("jmin=").append(it).append('\n') }
        jmax?.let { sb.append("jmax=").append(it).append('\n') }
        s1?.let { sb.append("s1=").append(it).append('\n') }
        s2?.let { sb.append("s2=").append(it).append('\n') }
        h1?.let { sb.append("h1=").append(it).append('\n') }
        h2?.let { sb.append("h2=").append(it).append('\n') }
        h3?.let { sb.append("h3=").append(it).append('\n') }
        h4?.let { sb.append("h4=").append(it).append('\n') }
        // Весь список peer'ов заменяется единственным peer'ом из конфига.
        sb.append("replace_peers=true\n")
        sb.append("public_key=").append(b64ToHex(pubKey)).append('\n')
        if (psk.isNotEmpty()) sb.append("preshared_key=").append(b64ToHex(psk)).append('\n')
        // An IPv6 address goes in brackets, so its colons stay apart from the port's.
        sb.append("endpoint=").append(if (':' in resolvedHost) "[$resolvedHost]" else resolvedHost).append(':').append(port).append('\n')
        keepalive?.let { sb.append("persistent_keepalive_interval=").append(it).append('\n') }
        // Each AllowedIPs entry, split on commas, becomes its own allowed_ip line.
        for (ip in allowed) sb.append("allowed_ip=").append(ip).append('\n')

        return sb.toString()
    }

    private fun parseEndpoint(ep: String): Pair<String, Int> {
        // IPv6: [host]:port
        if (ep.startsWith("[")) {
            // Example: "[::1]:51820" gives end=4, host "::1", and a port read from index 6, which
            // is 51820.
            val end = ep.indexOf(']')
            return ep.substring(1, end) to ep.substring(end + 2).toInt()
        }
        // lastIndexOf is used so the port is taken after the last colon. A colon at index 0 (empty
        // host) or no colon at all is rejected.
        val colon = ep.lastIndexOf(':')
        require(colon > 0) { "плохой Endpoint: $ep" }
        return ep.substring(0, colon) to ep.substring(colon + 1).toInt()
    }

    private fun b64ToHex(b64: String): String {
        val bytes = Base64.decode(b64, Base64.NO_PADDING or Base64.NO_WRAP)
        // Each byte becomes two lowercase hex digits, so a 32-byte key gives 64 characters. For
        // %x, Formatter treats a Byte as unsigned, so -1 prints as ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** vpn://-ссылка Amnezia: base64url, после 4 байт заголовка — zlib(JSON). */
    private fun decodeVpnUrl(url: String): String {
        val body = url.removePrefix("vpn://").removePrefix("VPN://")
        // Restores the '=' padding that base64url links leave out. Example: a body of length 10
        // has 10 % 4 = 2, so two '=' are added; a length of 8 adds none.
        val padded = body + "=".repeat((4 - body.length % 4) % 4)
        val blob = Base64.decode(padded, Base64.URL_SAFE)
        // The first 4 bytes are a header before the zlib data, so a payload of 4 bytes or fewer
        // carries no config.
        require(blob.size > 4) { "слишком короткий vpn:// payload" }
        val comp = blob.copyOfRange(4, blob.size)
        val inflater = Inflater()
        inflater.setInput(comp)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // With all input already supplied, a 0 result means the inflater needs more input
                // or a dictionary, and breaking here stops the loop from spinning forever on
                // truncated data.
                if (n == 0) break
                out.write(buf, 0, n)
            }
        } finally {
            // Corrupt data makes inflate throw; the inflater's native memory is freed either way.
            inflater.end()
        }
        val json = JSONObject(out.toByteArray().toString(Charsets.UTF_8))

        // These defaults apply only when the link's JSON has no dns1 or dns2 entry.
        val dns1 = json.optString("dns1", "1.1.1.1")
        val dns2 = json.optString("dns2", "8.8.8.8")

        val containers = json.getJSONArray("containers")
        var lastConfig: String? = null
        for (i in 0 until containers.length()) {
            val c = containers.getJSONObject(i)
            // The first container named amnezia-awg, or having an awg object, with a non-empty
            // last_config is used. A container named amnezia-awg but without an awg object makes
            // getJSONObject throw.
            if (c.optString("container") == "amnezia-awg" || c.has("awg")) {
                val awg = c.getJSONObject("awg")
                val last = awg.optString("last_config")
                // last_config is itself JSON text and has to be parsed again to reach its config
                // field.
                if (last.isNotEmpty()) { lastConfig = JSONObject(last).getString("config"); break }
            }
        }
        requireNotNull(lastConfig) { "не нашли amnezia-awg container" }
        // The literal $PRIMARY_DNS and $SECONDARY_DNS placeholders in the config are replaced with
        // the link's DNS values.
        return lastConfig
            .replace("\$PRIMARY_DNS", dns1)
            .replace("\$SECONDARY_DNS", dns2)
    }

    companion object {
        private const val IFACE = "wgate"
        private const val TAG = "AwgController"
    }
}
