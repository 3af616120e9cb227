/*
 * Shows the plan catalogue for each service category, lets the user buy a plan and lists the
 * user's subscriptions. ServicesTab owns the screen state as MutableState holders: selected
 * category, buying flag, error and new access text. It hands them by reference to the category
 * pager and to the buy action, which write into them. On first composition it refreshes the tab
 * data and loads the catalogue once on the IO dispatcher. The category settled in CategoryTabs
 * then picks which list of that catalogue is drawn, and subscriptions come from
 * AppState.subscriptions.
 */
package ru.dalmera.wgate.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalmera.wgate.net.Wproxy

/**
 * Покупка тарифа по нажатию: запускает buyPlan в scope; пока идёт запрос, buying = true, ошибка
 * попадает в errMsg, новый доступ (credential) в outConfig.
 */
internal fun onBuyPlanClick(
    plan: Wproxy.Plan,
    scope: CoroutineScope,
    buying: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    outConfig: MutableState<String?>,
    context: Context,
    cat: MutableState<ServiceCategory>,
): Job {
    // These are reset before launching, so the buttons disable at once and an earlier error or
    // access text does not linger while the request runs.
    buying.value = true; errMsg.value = null; outConfig.value = null
    return scope.launch {
        // Fresh holders are made for each click. inProgress starts at the plan key, and only
        // result is read after buyPlan returns.
        val inProgress = mutableStateOf<String?>(plan.key)
        val result = mutableStateOf<Wproxy.BuyResult?>(null)
        buyPlan(context, errMsg, inProgress, plan, cat, result)
        // The flag is cleared once buyPlan returns, whatever its outcome; a null result leaves
        // outConfig null.
        buying.value = false
        // A purchase without a credential URI still gets a confirmation naming the plan, so the
        // access card appears for every non-null result.
        result.value?.let { outConfig.value = it.credentialUri ?: "Тариф «${plan.label}» подключён" }
    }
}

/** Чипы категорий в бесконечном pager'е; выбранная категория — та, на которой он остановился. */
@Composable
private fun CategoryTabs(cat: MutableState<ServiceCategory>) {
    val items = ServiceCategory.entries
    // The pager holds this many copies of the category list, so it can be swiped far either way;
    // the page index modulo items.size gives the category.
    val loopRepeats = 1000
    // The start page is the middle copy plus the current ordinal. With the five categories and a
    // selection at ordinal 2, it is 1000 / 2 * 5 + 2 = 2502, and 2502 % 5 = 2.
    val pagerState = rememberPagerState(initialPage = loopRepeats / 2 * items.size + cat.value.ordinal) {
        loopRepeats * items.size
    }
    val scope = rememberCoroutineScope()
    // The page content is built once per pager state instead of on every recomposition, and it
    // receives the scope and the state.
    val content = remember(pagerState) { CategoryPagerContent(items, scope, pagerState) }
    // Only settledPage drives the selection, so the category changes when a swipe comes to rest,
    // not on every frame of a drag.
    LaunchedEffect(pagerState.settledPage) { cat.value = items[pagerState.settledPage % items.size] }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val chip = 104.dp
        // Half the free width as side padding centres a fixed 104 dp chip. On a 360 dp row that is
        // (360 - 104) / 2 = 128 dp, so the current page sits in the middle with its neighbours
        // partly in view.
        HorizontalPager(
            state = pagerState,
            contentPadding = PaddingValues(horizontal = (maxWidth - chip) / 2),
            pageSize = PageSize.Fixed(chip),
        ) { page -> content(this, page) }
    }
}

@Composable
internal fun ServicesTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cat = remember { mutableStateOf(ServiceCategory.MTProto) }
    val buying = remember { mutableStateOf(false) }
    val errMsg = remember { mutableStateOf<String?>(null) }
    val outConfig = remember { mutableStateOf<String?>(null) }
    var plans by remember { mutableStateOf<Wproxy.Plans?>(null) }
    var plansError by remember { mutableStateOf<String?>(null) }
    val subs by AppState.subscriptions
    // This runs once each time the tab enters composition. A failed plan request is caught and
    // becomes plansError, with a fixed text when the exception has no message; plans then stay
    // null and no list is drawn.
    LaunchedEffect(Unit) {
        servicesTabRefresh(ctx)
        withContext(Dispatchers.IO) { runCatching { Wproxy.plans() } }
            .onSuccess { plans = it }.onFailure { plansError = it.message ?: "Ошибка сети" }
    }
    // This is null until the catalogue loads. The when maps each category to its own list, so
    // switching category swaps the list without another request.
    val list = plans?.let {
        when (cat.value) {
            ServiceCategory.MTProto -> it.mtproto
            ServiceCategory.Hysteria -> it.hysteria
            ServiceCategory.Vless -> it.vless
            ServiceCategory.Amneziawg -> it.amneziawg
            ServiceCategory.Whitelist -> it.whitelist
        }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Тарифы", color = WPText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        CategoryTabs(cat)
        plansError?.let { Text(it, color = WPDanger, fontSize = 13.sp) }
        // A loaded but empty category gets this hint, while a catalogue that is not loaded yet
        // shows nothing.
        if (list != null && list.isEmpty()) Text("Нет тарифов в этой категории", color = WPTextMuted, fontSize = 13.sp)
        list?.forEach { plan ->
            WPCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(plan.label, color = WPText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // Days are optional: a 30-day plan shows the days and the price joined by
                        // a dot, and a plan without days shows only the price.
                        Text(listOfNotNull(plan.days?.let { "$it дн." }, "${plan.price} ₽").joinToString(" · "),
                            color = WPTextMuted, fontSize = 13.sp)
                    }
                    // Every Buy button reads the same buying flag, so one running purchase
                    // disables all plans.
                    Button(
                        onClick = { PlanBuyAction(plan, scope, buying, errMsg, outConfig, ctx, cat).invoke() },
                        enabled = !buying.value,
                        colors = ButtonDefaults.buttonColors(containerColor = WPAccent),
                    ) { Text("Купить") }
                }
            }
        }
        errMsg.value?.let { Text(it, color = WPDanger, fontSize = 13.sp) }
        // SelectionContainer lets the user select and copy the access text.
        outConfig.value?.let {
            WPCard(Modifier.fillMaxWidth()) {
                Column {
                    Text("Новый доступ", color = WPSuccess, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    SelectionContainer { Text(it, color = WPText, fontSize = 12.sp) }
                }
            }
        }
        Spacer(Modifier.padding(4.dp))
        Text("Мои подписки", color = WPText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        if (subs.isEmpty()) Text("Подписок пока нет", color = WPTextMuted, fontSize = 13.sp)
        subs.forEach { s ->
            val label = ServiceCategory.entries.firstOrNull { it.protocol == s.protocol }?.label ?: s.protocol
            WPCard(Modifier.fillMaxWidth()) {
                Column {
                    Text("$label · ${s.planKey}", color = WPText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // dateEnd is appended as received, so its format is whatever the data carries.
                    Text((if (s.active) "Активна" else "Не активна") + (s.dateEnd?.let { " до $it" } ?: ""),
                        color = if (s.active) WPSuccess else WPTextMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
