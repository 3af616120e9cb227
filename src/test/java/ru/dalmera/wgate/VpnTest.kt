/*
 * Tests VPN connections through VpnController and VpnState, with Robolectric shadows in place of
 * the platform VPN service and builder, and stub binaries run from the native library directory.
 * home() prepares a logged-in account with loaded subscriptions in a chosen mode. connect()
 * presses the connect button and checks that the state holds CONNECTED and the ongoing
 * notification names the channel. Failure tests start controllers directly and wait for FAILED
 * with a message prefix, while timing tests move time with host.pass. VpnStatus, the notification,
 * ShadowVpnBuilder.last and the written config files are what the tests observe.
 */
package ru.dalmera.wgate

import android.content.Intent
import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import dramevik.Dramevik
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import ru.dalmera.wgate.core.AwgController
import ru.dalmera.wgate.core.TransportMethod
import ru.dalmera.wgate.core.TurnRelayController
import ru.dalmera.wgate.core.VlessController
import ru.dalmera.wgate.core.VpnController
import ru.dalmera.wgate.core.VpnState
import ru.dalmera.wgate.core.VpnStatus
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.host.AppHost
import ru.dalmera.wgate.stub.ShadowVpnBuilder
import ru.dalmera.wgate.ui.AppState

/** VPN consent, each transport, reconnects, disconnects, live state, modes. */
@RunWith(AndroidJUnit4::class)
class VpnTest {
    @get:Rule val host = AppHost()
    private val store get() = Store.get(host.app)
    /**
     * Read afresh on each access, so waitFor lambdas see the current status.
     */
    private val status get() = VpnState.status.value

    /** Logged in with subscriptions of [protocols] (loaded), in [mode] on HOME, VPN consent given before. */
    private fun home(mode: String, vararg protocols: String, consent: Boolean = true) {
        host.backend.createAccount("anna", "secret1")
        protocols.forEach { host.backend.grant("anna", it) }
        if (consent) ShadowVpnService.setPrepareResult(null)
        store.connectionMode = mode
        host.loginAs("anna")
        host.waitFor { AppState.subscriptions.value.size == protocols.size }
    }

    private fun connect(label: String) {
        host.click("Подключить")
        host.waitFor { status == VpnStatus.CONNECTED }
        host.see("Подключено")
        // Holding CONNECTED 2.5 s later catches a transport that dies right after starting. The
        // notification title must then carry the channel label.
        host.pass(2_500)
        assertEquals(VpnStatus.CONNECTED, status)
        host.waitFor { host.vpnNotification()?.extras?.getString("android.title").orEmpty().startsWith("WGate · $label · ") }
    }

    /**
     * Only the start of the message is compared, so any text after the given prefix is ignored.
     */
    private fun failsWith(message: String, timeoutMs: Long = 15_000) =
        host.waitFor(timeoutMs) { status == VpnStatus.FAILED && VpnState.message.value.orEmpty().startsWith(message) }

    @Test
    fun consentRefusedStartsNothingAndGrantedRunsThePendingStart() {
        home("whitelist", "whitelist", consent = false)
        host.click("Подключить")
        // Without prior consent, connecting must ask. Refusing must leave the status IDLE and
        // start no service.
        assertTrue(host.answerVpnConsent(allow = false))
        host.pass(500)
        assertEquals(VpnStatus.IDLE, status)
        assertNull(host.vpnService)
        host.click("Подключить")
        // The second connect, with consent given, must run the start that was waiting. The builder
        // must then receive the address, default route and DNS servers shown.
        assertTrue(host.answerVpnConsent(allow = true))
        host.waitFor { status == VpnStatus.CONNECTED }
        assertEquals(listOf("10.111.0.2/32"), ShadowVpnBuilder.last!!.addresses)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.last!!.routes)
        assertEquals(listOf("8.8.8.8", "8.8.4.4"), ShadowVpnBuilder.last!!.dnsServers)
    }

    @Test
    fun consentAskedAgainStartsTheChosenModeNotAnEarlierDirectStart() {
        home("vless", "vless", "whitelist")
        connect("VLESS VPN")
        host.click("Отключить")
        host.waitFor { status == VpnStatus.IDLE }
        // A non-null prepare intent makes the app ask for consent again. The start that follows
        // must use the newly chosen whitelist mode, as the notification title shows.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        host.click("Whitelist")
        host.waitFor { store.connectionMode == "whitelist" }
        host.click("Подключить")
        assertTrue(host.answerVpnConsent(allow = true))
        host.waitFor { status == VpnStatus.CONNECTED }
        host.waitFor { host.vpnNotification()?.extras?.getString("android.title").orEmpty().startsWith("WGate · Whitelist · ") }
    }

    @Test
    fun whitelistAutoTriesTurnFirstThenFallsBackToWebRtc() {
        home("whitelist", "whitelist")
        connect("Whitelist")
        // In auto mode the first connection leaves Dramevik's SOCKS port at 0.
        assertEquals(0L, Dramevik.activeSocksPort())
        host.click("Отключить")
        host.waitFor { status == VpnStatus.IDLE }

        // A .invalid host never resolves, so with this TURN peer stored and a restart, auto must
        // still connect with Dramevik listening on 1080.
        store.turnPeer = "turn.invalid:3478"
        host.restart()
        connect("Whitelist")
        assertEquals(1080L, Dramevik.activeSocksPort())
    }

    @Test
    fun whitelistTurnNeedsAPeerAndWebRtcGoesStraightToTheJoiner() {
        home("whitelist", "whitelist")
        store.transport = TransportMethod.WEBRTC
        connect("Whitelist")
        // Forcing WebRTC must bring Dramevik up on 1080, and disconnecting must return it to 0.
        assertEquals(1080L, Dramevik.activeSocksPort())
        host.click("Отключить")
        host.waitFor { status == VpnStatus.IDLE }
        assertEquals(0L, Dramevik.activeSocksPort())

        store.transport = TransportMethod.TURN
        // A TURN start with a null peer must fail with the missing-TURN-server message, and home
        // must show the error.
        VpnController.start(host.app, store.joinLink!!, null, TransportMethod.TURN)
        failsWith("Нет адреса TURN-сервера")
        host.see("Ошибка подключения")
    }

    @Test
    fun vlessBuildsTheXrayConfigAndConnects() {
        home("vless", "vless")
        connect("VLESS VPN")
        // The config written to the cache directory must use reality on its first outbound and
        // port 1080 on its first inbound.
        val config = JSONObject(File(host.app.cacheDir, "xray-vless.json").readText())
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("reality", outbound.getJSONObject("streamSettings").getString("security"))
        assertEquals(1080, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
    }

    @Test
    fun hysteriaModeIsKeptAcrossStartsAndConnects() {
        // The mode starts as whitelist. Clicking Hysteria must store the new mode, and the mode
        // must survive the restart before connecting.
        home("whitelist", "hysteria")
        host.click("Hysteria")
        host.waitFor { store.connectionMode == "hysteria" }
        host.restart()
        connect("Hysteria VPN")
        val config = JSONObject(File(host.app.cacheDir, "hysteria.json").readText())
        assertEquals("127.0.0.1:8444", config.getString("server"))
        assertEquals("salamander", config.getJSONObject("obfs").getString("type"))
    }

    @Test
    fun amneziaConnectsFromARawConfigAndFromAVpnLink() {
        home("amneziawg", "amneziawg")
        connect("AmneziaWG VPN")
        assertEquals(listOf("10.8.0.2/32"), ShadowVpnBuilder.last!!.addresses)
        host.click("Отключить")
        host.waitFor { status == VpnStatus.IDLE }

        // A second grant's config gets a changed address, so the builder's address shows which
        // config was used.
        val conf = host.backend.grant("anna", "amneziawg").credential.replace("10.8.0.2", "10.8.0.9")
        // Builds a link the app must accept: a containers list whose amnezia-awg entry holds the
        // config as a JSON string under awg.last_config.config.
        val json = JSONObject().put("containers", JSONArray().put(JSONObject().put("container", "amnezia-awg")
            .put("awg", JSONObject().put("last_config", JSONObject().put("config", conf).toString()))))
        val zipped = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(json.toString().toByteArray()) } }
        // The JSON is deflated, prefixed with the four bytes shown and encoded as URL-safe base64
        // without padding or line breaks.
        val link = "vpn://" + Base64.encodeToString(byteArrayOf(0, 0, 0, 1) + zipped.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        VpnController.startAmneziawg(host.app, link)
        host.waitFor { status == VpnStatus.CONNECTED }
        // The builder must get the link's address, not the first grant's.
        assertEquals(listOf("10.8.0.9/32"), ShadowVpnBuilder.last!!.addresses)
    }

    @Test
    fun blankCredentialsFailAtOnce() {
        ShadowVpnService.setPrepareResult(null)
        // Each empty or unusable input must fail with its own message. A whitespace-only Hysteria
        // credential counts as blank, and a join link with no host fails as a bad join link.
        VpnController.startVless(host.app, "")
        failsWith("Нет credential для VLESS")
        VpnController.startHysteria(host.app, " ")
        failsWith("Нет credential для Hysteria")
        VpnController.startAmneziawg(host.app, "")
        failsWith("Нет credential для AmneziaWG")
        VpnController.start(host.app, "", "127.0.0.1:3478", TransportMethod.AUTO)
        failsWith("Нет ссылки сессии")
        VpnController.start(host.app, "https://", null, TransportMethod.WEBRTC)
        failsWith("bad join link")
    }

    @Test
    fun brokenLinkRetriesAfter3To48SecondsThenFails() {
        ShadowVpnService.setPrepareResult(null)
        VpnController.startVless(host.app, "vless://broken")
        host.waitFor { status == VpnStatus.CONNECTING }
        var now = 0L
        // Expected retry times of 3, 9, 21, 45 and 93 s after the start leave gaps that double
        // from 3 s to 48 s. After the fifth retry the status must be FAILED with the link's own
        // error.
        for ((attempt, at) in listOf(3_000L, 9_000L, 21_000L, 45_000L, 93_000L).withIndex()) {
            // the service counts the attempt before it logs it, so the first one reads "attempt 2"
            val line = "Vless reconnect attempt ${attempt + 2}"
            // Moves to 250 ms before the expected time and checks the line is absent, then 500 ms
            // on and checks it is present. For example, the first pass is 2,750 ms, the clock then
            // stands at 3,250 ms, and the second pass is 9,000 − 250 − 3,250 = 5,500 ms.
            host.pass(at - 250 - now)
            assertFalse(line, ShadowLog.getLogsForTag("WGateVpn").any { it.msg == line })
            host.pass(500)
            assertTrue(line, ShadowLog.getLogsForTag("WGateVpn").any { it.msg == line })
            now = at + 250
        }
        failsWith("Битая ссылка: нет uuid")
    }

    @Test
    fun brokenHysteriaLinkAndAmneziaConfigsFailWithTheirMessages() {
        ShadowVpnService.setPrepareResult(null)
        VpnController.startHysteria(host.app, "vless://x@host:1")
        // Each broken input gets 95 s of simulated time before its final failure message is
        // checked.
        host.pass(95_000)
        failsWith("Битая ссылка: не hysteria2://")
        VpnController.startAmneziawg(host.app, "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = x\nEndpoint = 127.0.0.1:51820")
        host.pass(95_000)
        failsWith("Битый AWG-конфиг: нет Interface.PrivateKey")
        // The short keys pass the field checks, so the failure comes from awgTurnOn returning -1.
        val shortKey = "[Interface]\nPrivateKey = AAAA\n[Peer]\nPublicKey = AAAA\nEndpoint = 127.0.0.1:51820"
        VpnController.startAmneziawg(host.app, shortKey)
        host.pass(95_000)
        failsWith("awgTurnOn вернул -1")
    }

    @Test
    fun reconnectsAfterTheTransportDiesAndGivesUpWithoutIt() {
        home("vless", "vless")
        connect("VLESS VPN")
        // Killing the xray process must start a reconnect that brings the status back to
        // CONNECTED.
        host.kill("libxray.so")
        host.pass(3_500)
        host.waitFor { ShadowLog.getLogsForTag("WGateVpn").any { it.msg == "Vless reconnect attempt 2" } && status == VpnStatus.CONNECTED }

        // With an empty native library directory, the next reconnect cannot find libxray.so. The
        // retries must end in FAILED with that message.
        host.app.applicationInfo.nativeLibraryDir = File(host.app.cacheDir, "empty").apply { mkdirs() }.path
        host.kill("libxray.so")
        host.pass(95_000)
        failsWith("libxray.so не найден")
        host.see("Ошибка подключения")
    }

    @Test
    fun missingBinaryAndNoConsentFail() {
        ShadowVpnService.setPrepareResult(null)
        // TURN needs libwturn.so, so with it missing the start fails. With the stubs back but no
        // consent, it must fail because the VPN interface never comes up.
        host.app.applicationInfo.nativeLibraryDir = File(host.app.cacheDir, "empty").apply { mkdirs() }.path
        VpnController.start(host.app, "https://telemost.yandex.ru/j/1", "127.0.0.1:3478", TransportMethod.TURN)
        failsWith("libwturn.so не найден")

        host.app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        VpnController.start(host.app, "https://telemost.yandex.ru/j/1", "127.0.0.1:3478", TransportMethod.TURN)
        failsWith("VPN не поднялся (нет разрешения?)")
    }

    @Test
    fun aTransportStoppedWhileStartingStaysDownAndARestartKeepsRunning() {
        host.backend.createAccount("anna", "secret1")
        val dir = host.app.applicationInfo.nativeLibraryDir
        // Synchronized because controller callbacks may arrive from worker threads.
        val reported = java.util.Collections.synchronizedList(mutableListOf<String>())
        val report = { s: VpnStatus, msg: String? -> reported += "$s $msg"; Unit }
        val vless = host.backend.grant("anna", "vless").credential
        // Collects the pids of descendant processes started from stubs/bin, so only processes that
        // appear during this test are counted.
        fun stubProcesses() = ProcessHandle.current().descendants().filter { "stubs/bin" in it.info().commandLine().orElse("") }.map { it.pid() }.toList().toSet()
        val before = stubProcesses()
        // stop() right after start(): holding the controller's lock keeps its worker from storing
        // what it started until stop() has run
        VlessController(host.app, dir, onStatus = report).apply { synchronized(this) { start(vless); stop() } }
        TurnRelayController(dir, onStatus = report).apply { synchronized(this) { start("https://telemost.yandex.ru/j/1", "127.0.0.1:3478"); stop() } }
        AwgController(host.app, onStatus = report).apply { synchronized(this) { start(-1, host.backend.grant("anna", "amneziawg").credential); stop() } }
        // Uses real time so the workers and any processes they spawned have time to finish.
        host.pass(2_000, realTime = true)
        // AwgController says STARTING before its worker calls awgTurnOn; nothing comes after a stop
        assertEquals(listOf("STARTING null"), reported)
        // None of the three stops may leave a stub process behind.
        assertEquals(setOf<Long>(), stubProcesses() - before)

        val xray = VlessController(host.app, dir, onStatus = report)
        // Starts one controller three times without a stop. Each start must add one more
        // RELAY_READY, nothing may fail, and the controller must still be running at the end.
        repeat(3) { n ->
            xray.start(vless)
            host.waitFor { reported.count { it == "RELAY_READY null" } == n + 1 }
        }
        host.pass(1_000, realTime = true)
        assertFalse(reported.toString(), reported.any { it.startsWith("FAILED") })
        assertTrue(xray.isRunning)
        xray.stop()
    }

    @Test
    fun disconnectsFromTheAppTheNotificationAndARevoke() {
        home("vless", "vless")
        connect("VLESS VPN")
        host.click("Отключить")
        host.see("Отключено")
        assertEquals(VpnStatus.IDLE, status)

        connect("VLESS VPN")
        // The notification's disconnect action is sent as its PendingIntent. Like a system revoke,
        // it must also tear the service down, and the revoke must remove the notification.
        host.vpnNotification()!!.actions.first { it.title == "Отключить" }.actionIntent.send()
        host.waitFor { status == VpnStatus.IDLE && host.vpnService == null }

        connect("VLESS VPN")
        host.vpnService!!.onRevoke()
        host.waitFor { status == VpnStatus.IDLE && host.vpnService == null }
        assertNull(host.vpnNotification())
    }

    @Test
    fun showsLiveStateOnHomeAndInTheNotification() {
        home("vless", "vless")
        host.see("Отключено")
        host.click("Подключить")
        host.waitFor { status == VpnStatus.CONNECTED }
        host.see("Подключено")
        // At zero traffic the rate must appear on home and as the notification text. The big text
        // must name the channel, and the notification must be ongoing.
        assertTrue("0 B/s" in host.screenText())
        host.waitFor { host.vpnNotification()?.extras?.getString("android.text") == "↑ 0 B/s    ↓ 0 B/s" }
        val n = host.vpnNotification()!!
        assertTrue(n.extras.getCharSequence("android.bigText").toString().startsWith("Канал: VLESS VPN\nПодключено: "))
        assertTrue(n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun mtprotoOpensTheProxyLinkInTelegram() {
        home("mtproto", "mtproto")
        host.click("Открыть прокси в Telegram")
        val opened = shadowOf(host.app).nextStartedActivity
        // The button must open the single subscription's credential URI with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(AppState.subscriptions.value.single().credentialUri, opened.dataString)
    }
}
