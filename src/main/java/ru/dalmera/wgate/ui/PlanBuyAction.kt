/*
 * Wraps a plan purchase as a no-argument function object that passes its captured plan, scope,
 * state holders and context to onBuyPlanClick.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dalmera.wgate.net.Wproxy

internal class PlanBuyAction(
    private val plan: Wproxy.Plan,
    private val scope: CoroutineScope,
    private val buying: MutableState<Boolean>,
    private val errMsg: MutableState<String?>,
    private val outConfig: MutableState<String?>,
    private val context: Context,
    private val cat: MutableState<ServiceCategory>
) : () -> Any {
    /**
     * Returns whatever onBuyPlanClick returns, typed as Any.
     */
    override fun invoke(): Any {
        return onBuyPlanClick(plan, scope, buying, errMsg, outConfig, context, cat)
    }
}
