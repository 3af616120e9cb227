/*
 * Buys a plan for the selected category's protocol and turns any thrown exception into a failed
 * Result.
 */
package ru.dalmera.wgate.ui

import androidx.compose.runtime.MutableState
import ru.dalmera.wgate.net.Wproxy

internal fun buyPlan(token: String, plan: Wproxy.Plan, cat: MutableState<ServiceCategory>): Result<Wproxy.BuyResult> = runCatching {
    Wproxy.buy(token, cat.value.protocol, plan.key)
}
