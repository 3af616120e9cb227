/*
 * Shows the profile card in settings: four labelled rows read from the profile state, then a
 * button for top-up. The button only sets topupOpen to true, and the caller holds that state. With
 * a null profile every row shows a dash.
 */
package ru.dalmera.wgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalmera.wgate.net.Wproxy

@Composable
internal fun SettingsProfileContent(
    profileState: State<Wproxy.Profile?>,
    topupOpen: MutableState<Boolean>,
) {
    // Reading the state here makes this composable recompose when the profile changes.
    val p = profileState.value
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Профиль", color = WPText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // Only the first 8 characters of the UUID are shown, followed by an ellipsis.
        ProfileRow("UUID", p?.userUuid?.take(8)?.plus("…") ?: "—")
        // The username comes first, shown with @. Without it the Telegram id is shown as text, and
        // a dash appears only if both are null.
        ProfileRow("Telegram", p?.username?.let { "@$it" } ?: p?.tgId?.toString() ?: "—")
        ProfileRow("Веб-логин", p?.webUsername ?: "—")
        // The balance is printed as it is with a ruble sign, so 150 becomes "150 ₽".
        ProfileRow("Баланс", p?.balance?.let { "$it ₽" } ?: "—")
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { topupOpen.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = WPAccent),
        ) {
            Text("Пополнить", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
