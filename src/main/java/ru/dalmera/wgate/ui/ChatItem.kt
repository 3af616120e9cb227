/*
 * Draws the message at index in a lazy chat list as a bubble. The index must be in range, or the
 * list lookup throws.
 */
package ru.dalmera.wgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ChatItem(messages: List<ChatMsg>, index: Int) {
    ChatBubble(messages[index])
}
