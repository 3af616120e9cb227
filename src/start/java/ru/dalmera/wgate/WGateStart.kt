/*
 * Drives the app through a scripted session read from system properties and prints the screen text
 * at start and after each step. The AppHost rule owns the backend, the activity and the clock. run
 * first optionally creates an account and logs in, then applies the steps in order, letting a
 * second pass after each one.
 */
package ru.dalmera.wgate

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalmera.wgate.host.AppHost

/**
 * The start: runs the app as Android would, under Robolectric (Android's host here): WGateApp, then
 * MainActivity, against the backend stand-in, and prints what the screen shows, then again after
 * each step of -Dstart.do (steps split by ';'):
 *   type LABEL=TEXT       types TEXT into the field labelled LABEL
 *   click TEXT            taps what shows TEXT
 *   wait SECONDS          lets time pass
 *   restart               starts the activity again
 * -Dstart.account=LOGIN:PASSWORD makes that account on the backend stand-in (no balance and no
 * subscriptions: payments stay unpaid here); -Dstart.loggedIn=true starts with its token stored.
 */
@RunWith(AndroidJUnit4::class)
class WGateStart {
    @get:Rule val host = AppHost()

    @Test
    fun run() {
        System.getProperty("start.account")?.let { account ->
            val (login, password) = account.split(':', limit = 2)
            host.backend.createAccount(login, password)
            if (System.getProperty("start.loggedIn") == "true") host.loginAs(login)
        }
        host.pass(1_000)
        show("старт")
        // Empty or blank steps are dropped, so a trailing ';' does no harm.
        for (step in System.getProperty("start.do", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            // A step without a space gets an empty argument, and "wait 1.5" passes 1500 ms in real
            // time.
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> host.click(arg)
                "wait" -> host.pass((arg.toDouble() * 1000).toLong(), realTime = true)
                "restart" -> host.restart()
                else -> error("unknown step: $step")
            }
            host.pass(1_000, realTime = true)
            show(step)
        }
    }

    private fun show(step: String) {
        println("\n== $step")
        println(host.screenText())
        // Drains every activity the app started since the last print, so each is reported once, by
        // its data URI when it has one.
        generateSequence { shadowOf(host.app).nextStartedActivity }.forEach { println("-- открыто: ${it.data ?: it}") }
    }
}
