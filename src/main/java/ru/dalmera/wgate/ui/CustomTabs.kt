/*
 * Opens the given address in a browser Custom Tab with default styling, passing the string to
 * Uri.parse unchanged.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Открывает страницу (оплаты) в Custom Tab браузера.
 */
internal object CustomTabs {
    fun open(context: Context, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
