package ru.dalmera.wgate

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalmera.wgate.core.VpnState
import ru.dalmera.wgate.host.AppHost

/**
 * The start: runs the app as Android would, under Robolectric (Android's host here): WGateApp, then
 * MainActivity, against the backend stand-in, and prints what the screen shows, then again after
 * each step of -Dstart.do (steps split by ';'):
 *   type LABEL=TEXT       types TEXT into the field labelled LABEL
 *   click TEXT            taps what shows TEXT
 *   wait SECONDS          lets time pass
 *   vpn allow|deny        answers Android's VPN consent dialog
 *   notification ACTION   taps ACTION in the VPN notification
 *   restart               starts the activity again
 *   kill BINARY           the system kills that transport process (e.g. libxray.so)
 * -Dstart.account=LOGIN:PASSWORD makes that account on the backend stand-in, with a subscription of
 * every protocol (as if bought before); -Dstart.loggedIn=true starts with its token stored.
 */
@RunWith(AndroidJUnit4::class)
class WGateStart {
    @get:Rule val host = AppHost()

    @Test
    fun run() {
        System.getProperty("start.account")?.let { account ->
            val (login, password) = account.split(':', limit = 2)
            host.backend.createAccount(login, password)
            host.backend.plans.map { it.protocol }.distinct().forEach { host.backend.grant(login, it) }
            if (System.getProperty("start.loggedIn") == "true") host.loginAs(login)
        }
        host.pass(1_000)
        show("старт")
        for (step in System.getProperty("start.do", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> host.click(arg)
                "wait" -> host.pass((arg.toDouble() * 1000).toLong(), realTime = true)
                "vpn" -> host.answerVpnConsent(arg == "allow")
                "notification" -> host.vpnNotification()!!.actions.first { it.title == arg }.actionIntent.send()
                "restart" -> host.restart()
                "kill" -> host.kill(arg)
                else -> error("unknown step: $step")
            }
            host.pass(1_000, realTime = true)
            show(step)
        }
    }

    private fun show(step: String) {
        println("\n== $step")
        println(host.screenText())
        println("-- VPN: ${VpnState.status.value}" + (VpnState.message.value?.let { " ($it)" } ?: ""))
        host.vpnNotification()?.let { n ->
            println("-- уведомление: ${n.extras.getCharSequence("android.title")} / ${n.extras.getCharSequence("android.text")}")
        }
        generateSequence { shadowOf(host.app).nextStartedActivity }.forEach { println("-- открыто: ${it.data ?: it}") }
    }
}
