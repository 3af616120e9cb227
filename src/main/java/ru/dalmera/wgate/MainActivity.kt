/*
 * Sets up the activity that hosts the Compose UI. On creation it draws edge to edge behind
 * transparent, dark-style system bars, asks for the notification permission if needed, and then
 * shows AppRoot inside WGateTheme. The permission answer is thrown away, so the UI starts the same
 * way whether the user grants or refuses it.
 */
package ru.dalmera.wgate

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import ru.dalmera.wgate.ui.AppRoot
import ru.dalmera.wgate.ui.WGateTheme

class MainActivity : ComponentActivity() {

    /**
     * The launcher is created as a property initializer because the result API requires
     * registration before the activity starts; its callback ignores the result.
     */
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
        )
        maybeRequestNotif()
        setContent { WGateTheme { AppRoot() } }
    }

    private fun maybeRequestNotif() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // systems skip the request, and a permission already granted is not asked for again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
