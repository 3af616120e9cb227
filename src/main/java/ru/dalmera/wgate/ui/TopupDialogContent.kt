/*
 * Renders the top-up dialog body as a three-stage flow over caller-owned state: a close button
 * once success is set, a create-payment button while no payment id exists, and a waiting label
 * after one is created. Creating a payment checks the amount, reads the app token, calls the
 * backend and opens the confirmation page.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.data.Store
import ru.dalmera.wgate.net.Wproxy

@Composable
internal fun TopupDialogContent(
    onSuccess: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    successState: MutableState<String?>,
    paymentIdState: MutableState<String?>,
    amountState: MutableState<String>,
    errorState: MutableState<String?>,
    pendingState: MutableState<Boolean>,
) {
    val amount by amountState
    var paymentId by paymentIdState
    val success by successState
    var error by errorState
    var pending by pendingState

    // Success takes priority over every other state, so nothing else is drawn once it is set.
    if (success != null) {
        TextButton(onClick = onSuccess) { Text("Закрыть") }
        return
    }

    if (paymentId == null) {
        // Non-integer text counts as 0, so "abc" and "50" both fail the 100 ₽ minimum before any
        // request.
        Button(
            onClick = {
                val rub = amount.toIntOrNull() ?: 0
                if (rub < 100) { error = "Минимум 100 ₽"; return@Button }
                error = null; pending = true
                scope.launch {
                    val token = Store.get(context).appToken ?: run {
                        error = "Не авторизованы"; pending = false; return@launch
                    }
                    val res = withContext(Dispatchers.IO) { runCatching { Wproxy.topup(token, rub) } }
                    // Storing the id swaps the button for the waiting label, so pending is not
                    // reset here.
                    res.onSuccess { t ->
                        paymentId = t.paymentId
                        // Открываем страницу оплаты в Custom Tab.
                        CustomTabs.open(context, t.confirmationUrl)
                    }
                    // On failure pending is reset so the button can be pressed again.
                    res.onFailure {
                        error = it.message ?: "Ошибка"; pending = false
                    }
                }
            },
            enabled = !pending,
            colors = ButtonDefaults.buttonColors(containerColor = WPAccent),
        ) { Text("Создать платёж") }
    } else {
        Text("Ожидание оплаты…", color = WPTextMuted, fontSize = 13.sp)
    }
}
