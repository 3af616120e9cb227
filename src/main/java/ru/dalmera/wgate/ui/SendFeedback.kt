/*
 * Sends a feedback message with the token, returning any thrown exception as a failed Result.
 */
package ru.dalmera.wgate.ui

import ru.dalmera.wgate.net.Wproxy

internal suspend fun sendFeedback(token: String, msg: String): Result<Unit> = runCatching { Wproxy.feedback(token, msg) }
