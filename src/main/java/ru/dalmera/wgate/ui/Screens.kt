/*
 * Full-screen composables for the states outside the main tabs: a loading spinner, the login and
 * registration form, and a screen with a title, a message, and retry and logout buttons. None of
 * them holds shared state. Each draws from its parameters and reports taps through callbacks,
 * leaving requests and state changes to the caller. LoginScreen keeps the typed values and the
 * register toggle itself, while busy and error come from outside. NoSubscriptionScreen and
 * ErrorScreen differ only in the title they hand to the private MessageScreen.
 */
package ru.dalmera.wgate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centres a spinner and a caption on the app background; it takes no input and triggers nothing.
 */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize().background(WPBg), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = WPAccent)
            Spacer(Modifier.height(12.dp))
            Text("Загрузка…", color = WPTextMuted, fontSize = 14.sp)
        }
    }
}

/**
 * Вход по логину и паролю, через Telegram или регистрация (с необязательным реферальным кодом).
 * Пока идёт запрос (busy), кнопки неактивны.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    onLogin: () -> Unit,
    onLoginPassword: (String, String) -> Unit,
    onRegister: (String, String, String?) -> Unit,
) {
    // rememberSaveable keeps the mode and the typed values across configuration changes such as
    // rotation. Switching modes keeps login and password, and a referral code stays in state while
    // its field is hidden.
    var register by rememberSaveable { mutableStateOf(false) }
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var referral by rememberSaveable { mutableStateOf("") }
    // One shape shared by both main buttons, so their corners match.
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxSize().background(WPBg).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("WGate", color = WPText, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(if (register) "Регистрация" else "Вход в аккаунт", color = WPTextMuted, fontSize = 14.sp)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(),
            label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // The referral field exists only in register mode, and only the register branch of the
        // submit button reads it.
        if (register) {
            OutlinedTextField(referral, { referral = it }, Modifier.fillMaxWidth(),
                label = { Text("Реферальный код (необязательно)") }, singleLine = true)
        }
        // The caller's error text is shown as given; a null error shows nothing.
        if (error != null) Text(error, color = WPDanger, fontSize = 13.sp)
        // One button submits either mode. In register mode a blank referral becomes null, so a
        // code of only spaces is sent as no code; otherwise login and password go to
        // onLoginPassword. It is enabled only when not busy, the login has a non-space character
        // and the password is non-empty; the password is not checked for blanks.
        Button(
            onClick = {
                if (register) onRegister(login, password, referral.ifBlank { null })
                else onLoginPassword(login, password)
            },
            enabled = !busy && login.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(), shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = WPAccent),
        ) { Text(if (register) "Зарегистрироваться" else "Войти", fontWeight = FontWeight.SemiBold) }
        // Telegram login ignores the typed fields and only calls onLogin; it is still disabled
        // while busy.
        OutlinedButton(onClick = onLogin, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = shape) {
            Text("Войти через Telegram", color = WPText)
        }
        // The mode toggle is locked while busy, so the form cannot switch while a request runs.
        TextButton(onClick = { register = !register }, enabled = !busy) {
            Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация", color = WPTextMuted)
        }
        // The spinner appears below the buttons only while busy.
        if (busy) CircularProgressIndicator(color = WPAccent)
    }
}

@Composable
fun NoSubscriptionScreen(msg: String?, onRetry: () -> Unit, onLogout: () -> Unit) =
    MessageScreen("Нет активной подписки", msg, onRetry, onLogout)

@Composable
fun ErrorScreen(error: String?, onRetry: () -> Unit, onLogout: () -> Unit) =
    MessageScreen("Ошибка", error, onRetry, onLogout)

/**
 * Shared body of the message screens: its items are centred vertically with 12 dp gaps, a null msg
 * leaves only the title and buttons, and retry and logout are always offered.
 */
@Composable
private fun MessageScreen(title: String, msg: String?, onRetry: () -> Unit, onLogout: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(WPBg).systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(title, color = WPText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        if (msg != null) Text(msg, color = WPTextMuted, fontSize = 14.sp)
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = WPAccent)) { Text("Повторить") }
        TextButton(onClick = onLogout) { Text("Выйти", color = WPTextMuted) }
    }
}
