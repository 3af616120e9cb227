/*
 * Draws one chip of a category pager whose look follows the scroll position. The raw page is
 * wrapped into an index of items, and its distance from the pager's fractional position gives an
 * activeness from 0 to 1. Activeness drives background alpha, text color, scale and font weight.
 * During composition the class only reads pagerState; it changes the pager only from a click, by
 * launching a scroll in scope.
 */
package ru.dalmera.wgate.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Страница pager'а категорий в `CategoryTabs`: чип категории, подсвеченный
 * по близости к текущей странице. Клик по неактивному чипу прокручивает pager к нему.
 */
internal class CategoryPagerContent(
    private val items: List<ServiceCategory>,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // номер страницы может выходить за размер списка, приводим его к индексу
        val realPage = ((page % items.size) + items.size) % items.size
        // items must not be empty, because a size of zero makes the modulo throw. With 5 items,
        // page -2 maps to (-2 + 5) % 5 = 3 and page 7 maps to 2.
        val item = items[realPage]
        // This is the distance to the pager's fractional position. With currentPage 3 and offset
        // 0.4 the position is 3.4, so page 3 is 0.4 away and page 4 is 0.6 away.
        val distance = Math.abs(page - (pagerState.currentPage + pagerState.currentPageOffsetFraction))
        // Activeness is 1 when the chip is centred and falls linearly to 0 one page away. In the
        // example above, page 3 gets 0.6 and page 4 gets 0.4.
        val activeness = (1f - distance).coerceIn(0f, 1f)
        val backgroundColor = WPAccent.copy(alpha = activeness)
        val contentColor = lerp(WPTextMuted, WPText, activeness)
        // Scale runs from 0.92 to 1.0, so an activeness of 0.6 gives 0.968.
        val scale = 0.92f + (0.08f * activeness)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .clip(RoundedCornerShape(10.dp))
                .background(backgroundColor)
                .clickable {
                    // Only a chip that is less than half active scrolls, so tapping the current
                    // chip does nothing.
                    if (activeness < 0.5f) {
                        // animateScrollToPage suspends, so it runs in the given scope. It targets
                        // the raw page rather than realPage, so the pager moves to this copy of
                        // the chip.
                        scope.launch {
                            pagerState.animateScrollToPage(
                                page,
                                pageOffsetFraction = 0f,
                                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f)
                            )
                        }
                    }
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description, so the label text carries the meaning.
                Icon(item.icon, null, Modifier.size(14.dp), contentColor)
                Spacer(Modifier.width(6.dp))
                // The weight turns SemiBold above 0.5, the same threshold at which clicks stop
                // scrolling.
                Text(
                    item.label,
                    color = contentColor,
                    fontSize = 12.sp,
                    fontWeight = if (activeness > 0.5f) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
