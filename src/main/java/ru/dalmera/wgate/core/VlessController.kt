package ru.dalmera.wgate.core

import android.content.Context
import android.util.Log
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Запускает бинарник xray-core (libxray.so из nativeLibDir) как subprocess
 * с конфигом, собранным на лету из vless:// URI.
 *
 * Конфиг: SOCKS5 inbound на 127.0.0.1:1080 + VLESS outbound.
 */
class VlessController(
    private val context: Context,
    private val nativeLibDir: String,
    private val onLog: (String) -> Unit = {},
    private val onStatus: (VpnStatus, String?) -> Unit,
) {

    companion object {
        private const val TAG = "VlessController"
    }

    // Set by the worker, under the instance monitor, once the process has launched, and cleared by
    // stop(); it is null while a worker is still starting.
    private var process: Process? = null
    // Identifies the current worker; a worker that no longer matches was stopped or replaced and
    // must not report failures.
    private var thread: Thread? = null

    // Written by the caller's thread, the worker and stop(), so volatile keeps every thread's
    // reads current.
    @Volatile
    var isRunning = false
        private set

    /**
     * Запускает xray-core с собранным из vless:// URI конфигом.
     */
    fun start(credentialUri: String) {
        // Destroys any earlier process and clears thread, so an older worker stops counting as
        // current.
        stop()
        // Set before the checks, so each early return below has to reset it.
        isRunning = true

        val binaryFile = File(nativeLibDir, Const.XRAY_BIN)
        if (!binaryFile.exists()) {
            onStatus(VpnStatus.FAILED, "${Const.XRAY_BIN} не найден")
            isRunning = false
            return
        }

        // A malformed URI, a wrong scheme, or a missing uuid or host all throw here and are
        // reported as FAILED with the exception message.
        val configFile = try {
            buildConfigFile(credentialUri)
        } catch (e: Exception) {
            onStatus(VpnStatus.FAILED, "Битая ссылка: ${e.message}")
            isRunning = false
            return
        }

        Thread {
            try {
                val pb = ProcessBuilder(binaryFile.absolutePath, "run", "-config", configFile.absolutePath)
                // Merges stderr into stdout so one reader drains both streams and the process
                // cannot block on a full pipe.
                pb.redirectErrorStream(true)
                // xray looks for its asset files in the directory named by this variable.
                pb.environment()["XRAY_LOCATION_ASSET"] = context.cacheDir.absolutePath
                val p = pb.start()
                // Same monitor as the @Synchronized stop(), so stop() reads the assigned process. A
                // stop() (or a newer start) that came first has let this thread go: its xray is
                // ended.
                synchronized(this@VlessController) {
                    if (thread !== Thread.currentThread()) { p.destroy(); return@Thread }
                    process = p
                }
                onStatus(VpnStatus.STARTING, null)

                // Blocks until the process closes its output, normally when it exits or is
                // destroyed.
                p.inputStream.bufferedReader().forEachLine { line ->
                    Log.d(TAG, line)
                    onLog(line)
                    // Строка со "started" (или "xray " + "starting") — xray поднялся
                    if (line.contains("started", true) || line.contains("xray ", true) && line.contains("starting", true)) {
                        // Can fire more than once, once for every line that matches.
                        onStatus(VpnStatus.RELAY_READY, null)
                    }
                    // The FAILED below keeps only the first 140 characters and leaves isRunning
                    // set, so a later exit still reports "xray exited".
                    if (line.contains("failed to", true) || line.contains("panic:", true) ||
                        line.contains("error:", true)) {
                        // FAILED только при "failed to start" или "panic:".
                        if (line.contains("failed to start", true) || line.contains("panic:", true)) {
                            onStatus(VpnStatus.FAILED, line.take(140))
                        }
                    }
                }
                // Collects the exit once output has ended, before deciding whether to report it.
                p.waitFor()
                // If stop() cleared the flag or a newer start took over, the exit was requested and
                // is not reported as a failure.
                if (isRunning && thread === Thread.currentThread()) {
                    onStatus(VpnStatus.FAILED, "xray exited")
                    isRunning = false
                }
            } catch (e: Exception) {
                // Covers launch errors and read errors from a process killed by stop(); the check
                // keeps a requested stop from being reported.
                if (isRunning && thread === Thread.currentThread()) {
                    onStatus(VpnStatus.FAILED, e.message)
                    isRunning = false
                }
            }
        }.also { thread = it }.start()
    }

    // Shares the monitor with the worker's check, so either stop() sees the assigned process or
    // the worker sees thread cleared and destroys its own process.
    @Synchronized
    fun stop() {
        isRunning = false
        val p = process
        process = null
        // Graceful destroy, then up to 1.5 s of waiting, a forced kill and 0.5 s more; the caller
        // can block for about 2 s.
        p?.destroy()
        try {
            if (p != null && !p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                p.waitFor(500, TimeUnit.MILLISECONDS)
            }
        } catch (_: Exception) {}
        // A worker still launching sees this and destroys the process it just started.
        thread = null
    }

    // ── Сборка xray-конфига из vless:// URI ───────────────────────────────────

    private fun buildConfigFile(uri: String): File {
        val src = URI(uri.trim())
        require(src.scheme.equals("vless", ignoreCase = true)) { "не vless://" }
        val uuid = src.userInfo ?: error("нет uuid")
        val server = src.host ?: error("нет хоста")
        val port = if (src.port > 0) src.port else 443

        // Резолвим хост в IPv4 и подставляем IP в outbound; при ошибке — сам хост.
        val resolved = try {
            // Takes the first IPv4 address. If there are only IPv6 addresses or the lookup throws,
            // the hostname is kept; sni still defaults to the hostname, not the IP.
            InetAddress.getAllByName(server).firstOrNull { it is Inet4Address }?.hostAddress ?: server
        } catch (_: Exception) { server }

        // Pairs without '=' or with an empty key are dropped, and only values are URL-decoded.
        // With duplicate keys the last one wins: "sid=ab&sid=cd" gives "cd".
        val params = src.rawQuery.orEmpty()
            .split("&")
            .mapNotNull { p ->
                val sep = p.indexOf('='); if (sep <= 0) null
                else p.substring(0, sep) to URLDecoder.decode(p.substring(sep + 1), "UTF-8")
            }
            .toMap()

        // Compared case-sensitively below, so any value other than exactly "reality" or "tls" is
        // written as-is with no extra settings.
        val security  = params["security"] ?: "none"       // "reality" | "tls" | "none"
        val sni       = params["sni"] ?: server
        // An empty pbk or sid is written unchanged into realitySettings.
        val pbk       = params["pbk"] ?: ""
        val sid       = params["sid"] ?: ""
        val fp        = params["fp"] ?: "chrome"
        val network   = params["type"] ?: "tcp"
        val flow      = params["flow"] ?: ""
        val encryption = params["encryption"] ?: "none"

        val root = JSONObject()

        // ── log: warning ──────────────────────────────────────────────────────
        root.put("log", JSONObject().apply {
            put("loglevel", "warning")
        })

        // ── DNS: 8.8.8.8 и 1.1.1.1 по TCP, только IPv4 ────────────────────────
        root.put("dns", JSONObject().apply {
            put("servers", JSONArray()
                .put("tcp://8.8.8.8")
                .put("tcp://1.1.1.1"))
            put("queryStrategy", "UseIPv4")
        })

        // ── inbounds ──────────────────────────────────────────────────────────
        // Слушаем SOCKS5 на loopback:1080.
        val socksInbound = JSONObject().apply {
            put("listen", Const.SOCKS_HOST)
            put("port", Const.SOCKS_PORT)
            put("protocol", "socks")
            put("settings", JSONObject().apply {
                put("auth", "noauth")
                // Lets SOCKS clients use UDP associate through this inbound.
                put("udp", true)
            })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                put("routeOnly", false)
            })
            put("tag", "socks-in")
        }

        // ── outbound: VLESS (адрес — резолвленный IP) ─────────────────────────
        val streamSettings = JSONObject().apply {
            put("network", network)
            put("security", security)
            if (security == "reality") {
                put("realitySettings", JSONObject().apply {
                    put("serverName", sni)
                    put("fingerprint", fp)
                    put("publicKey", pbk)
                    put("shortId", sid)
                    put("spiderX", "/")
                })
            } else if (security == "tls") {
                put("tlsSettings", JSONObject().apply {
                    put("serverName", sni)
                    put("fingerprint", fp)
                })
            }
        }

        val vnextUser = JSONObject().apply {
            put("id", uuid)
            put("encryption", encryption)
            // The flow key is omitted entirely when the link has no flow.
            if (flow.isNotEmpty()) put("flow", flow)
        }
        val vnextServer = JSONObject().apply {
            put("address", resolved)
            put("port", port)
            put("users", JSONArray().put(vnextUser))
        }

        val vlessOutbound = JSONObject().apply {
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().put(vnextServer))
            })
            put("streamSettings", streamSettings)
            put("tag", "vless-out")
        }

        // ── outbound: DNS (для трафика на порт 53) ────────────────────────────
        val dnsOutbound = JSONObject().apply {
            put("protocol", "dns")
            put("tag", "dns-out")
        }

        root.put("inbounds", JSONArray().put(socksInbound))
        // xray sends traffic that matches no rule to the first outbound, so everything except port
        // 53 goes through vless-out.
        root.put("outbounds", JSONArray().put(vlessOutbound).put(dnsOutbound).put(JSONObject().apply {
            put("protocol", "freedom")
            put("tag", "direct")
            put("settings", JSONObject().apply {
                put("domainStrategy", "UseIP")
            })
        }))

        // ── routing: порт 53 → dns-out ────────────────────────────────────────
        root.put("routing", JSONObject().apply {
            put("domainStrategy", "AsIs")
            put("rules", JSONArray().put(JSONObject().apply {
                put("type", "field")
                put("port", "53")
                put("outboundTag", "dns-out")
            }))
        })

        // Fixed name, so each start overwrites the previous config.
        val out = File(context.cacheDir, "xray-vless.json")
        out.writeText(root.toString(2))
        return out
    }
}
