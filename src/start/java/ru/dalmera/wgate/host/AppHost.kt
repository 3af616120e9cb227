// The host's part: what Android does around the app on a device and Robolectric (Android's host
// here) leaves to its caller. A JUnit rule used by the start (WGateStart) and the tests: it starts
// the backend stand-in, hands the app the folder of the executable stand-ins as nativeLibraryDir,
// launches MainActivity through createAndroidComposeRule, delivers the service intents the app
// starts, answers the VPN consent dialog and reads the screen.
package ru.dalmera.wgate.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import kotlinx.coroutines.runBlocking
import ru.dalmera.wgate.MainActivity
import ru.dalmera.wgate.auth.AuthManager
import ru.dalmera.wgate.core.TrafficMonitor
import ru.dalmera.wgate.core.VpnState
import ru.dalmera.wgate.core.VpnStatus
import ru.dalmera.wgate.core.WGateVpnService
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.stub.BackendStub
import ru.dalmera.wgate.stub.ShadowVpnBuilder
import ru.dalmera.wgate.ui.AppState

class AppHost : TestRule {
    val backend = BackendStub()
    val compose = createAndroidComposeRule<MainActivity>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val activity: Activity get() = compose.activity
    /**
     * Set by pump when the app first starts the service and cleared when the service stops itself.
     */
    private var service: ServiceController<WGateVpnService>? = null
    /** The running VPN service, as Android holds it, or null. */
    val vpnService: WGateVpnService? get() = service?.get()
    /**
     * Grows with every start command delivered, so each one gets a new id.
     */
    private var startId = 0

    override fun apply(base: Statement, description: Description): Statement {
        // The compose statement is wrapped, so the backend is up and the state is reset before the
        // activity launches inside launched.evaluate. The service and backend are torn down in
        // finally, even when the test fails.
        val launched = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                backend.start()
                freshInstall()
                try {
                    launched.evaluate()
                } finally {
                    service?.destroy()
                    backend.close()
                }
            }
        }
    }

    /** A new process of a freshly installed app: no stored values, no tunnel. */
    private fun freshInstall() {
        // The path is resolved against the working directory, so runs must start from the
        // directory that holds stubs/bin.
        app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
        // Clears Store's private static inst field by reflection, so Store.get builds a new
        // instance with no values from an earlier run; the singletons below are reset to their
        // starting values for the same reason.
        Store::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        AppState.profile.value = null
        AppState.subscriptions.value = emptyList()
        VpnState.set(VpnStatus.IDLE)
        TrafficMonitor.stop()
        ShadowVpnBuilder.last = null
    }

    /** Stores the account's token and session, as a past login did, and starts the activity again. */
    fun loginAs(username: String) {
        // The token is stored and refreshSession completes before the restart, so the recreated
        // activity starts logged in.
        Store.get(app).appToken = backend.token(username)
        runBlocking { AuthManager.refreshSession(app) }
        restart()
    }

    fun restart() {
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    /**
     * Runs what is due on the main thread and hands each service intent the app started to
     * WGateVpnService, creating it first if needed; a service that stopped itself is destroyed.
     */
    fun pump() {
        // The main looper is idled first so queued work can start services. Each started-service
        // intent then goes to the one controller, created from the first intent, and the looper is
        // idled after each so that work can queue more. A self-stopped service is destroyed at the
        // top of each round and after the loop, so the next intent creates a fresh one.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            val intent = shadowOf(app).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(WGateVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++startId)
            looper.idle()
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    }

    /** Waits (pumping) until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        try {
            // pump runs inside the condition, so services keep being served while waiting. On
            // timeout the error carries the screen text and the VPN status.
            compose.waitUntil(timeoutMs) { pump(); condition() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("${e.message}; the screen shows:\n${screenText()}\nVPN: ${VpnState.status.value} ${VpnState.message.value}", e)
        }
    }

    /** Waits until [text] is on screen. */
    fun see(text: String, timeoutMs: Long = 15_000) = waitFor(timeoutMs) { text in screenText() }

    /** Taps what shows [text] (as text or description), scrolling to it first. */
    fun click(text: String) {
        // Takes the first match by text or content description. Scrolling is tried, and its
        // failure, as for a node outside a scrollable container, is ignored.
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
            .apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Types [text] into the field labelled [label]. */
    fun type(label: String, text: String) {
        // Matches an editable node whose texts include the label and replaces its whole content.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        compose.waitForIdle()
    }

    /**
     * Lets [ms] of time pass on the main thread's clock, in steps, while other threads run; in
     * [realTime] the other threads get as much time too, else a fraction of it.
     */
    fun pass(ms: Long, realTime: Boolean = false) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            // Time advances in steps of at most 250 ms, with a pump between them, so 600 ms runs
            // as 250, 250 and 100. Other threads get the step in real time, else 20 ms per step.
            val step = minOf(left, 250)
            Thread.sleep(if (realTime) step else 20)
            looper.idleFor(java.time.Duration.ofMillis(step))
            pump()
            left -= step
        }
        compose.waitForIdle()
    }

    /** The system kills the processes of that executable stand-in, as a low-memory kill would. */
    fun kill(binary: String) =
        ProcessHandle.current().descendants().filter { binary in it.info().commandLine().orElse("") }.forEach { it.destroy() }

    /** Answers Android's VPN consent dialog that the app opened, if it did. */
    fun answerVpnConsent(allow: Boolean): Boolean {
        // Returns false when nothing was started for a result.
        val shadow = shadowOf(activity)
        val asked = shadow.nextStartedActivityForResult ?: return false
        // Allowing sets the prepare result to null, so a later VpnService.prepare reports no
        // consent needed, then delivers RESULT_OK; refusing delivers RESULT_CANCELED.
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadow.receiveResult(asked.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        return true
    }

    /** The notification of the VPN service (id 1001), or null. */
    fun vpnNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    /** Every text on screen (dialogs included), top to bottom, a line each. */
    fun screenText(): String {
        val lines = mutableListOf<String>()
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap(::texts)
        // Walks each root depth first. An editable field becomes one line of its own texts, label
        // included, followed by its content in brackets, and its children are not visited again.
        // Any other node adds its text and descends.
        fun walk(n: SemanticsNode) {
            val field = n.config.getOrNull(SemanticsProperties.EditableText)
            if (field != null) lines += "${texts(n).joinToString(" ")}: [$field]"
            else n.config.getOrNull(SemanticsProperties.Text)?.let { lines += it.joinToString(" ") }
            if (field == null) n.children.forEach(::walk)
        }
        // All roots are read, unmerged, so dialogs in their own windows and texts inside merged
        // nodes each appear.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return lines.joinToString("\n")
    }
}
