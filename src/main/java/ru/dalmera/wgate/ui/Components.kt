/*
 * Reusable Compose pieces for the signed-in screens: a status pill, the power button, a traffic
 * card, bottom navigation, the looping connection-mode carousel, the MTProto launch button and a
 * framed card. Most are stateless and draw only from their arguments, and StatusTone picks colours
 * the same way in the pill and the button. ConnectionToggle alone keeps state. Its pager follows
 * the selected mode passed in, and it reports a new mode through onSelect only when a swipe or tap
 * settles on another page, so the caller stays the owner of the mode. shortestDelta and
 * ConnectionTab serve only the carousel.
 */
package ru.dalmera.wgate.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.launch

// === Status pill ===
@Composable
fun StatusPill(label: String, tone: StatusTone) {
    // The when has no else branch, so a new StatusTone must be given a colour here before the code
    // compiles.
    val color = when (tone) {
        StatusTone.Off -> WPTextMuted
        StatusTone.Connecting -> WPWarning
        StatusTone.On -> WPSuccess
        StatusTone.Error -> WPDanger
    }
    // RoundedCornerShape(50) sets a 50 percent radius, which gives fully round ends; clipping
    // before the background keeps the fill inside that shape.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(WPSurface2.copy(alpha = 0.95f))
            .border(1.dp, WPBorder, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Connecting state creates the pulse transition. Its dot alpha runs from 0.4 to 1
        // every 700ms each way.
        if (tone == StatusTone.Connecting) {
            val transition = rememberInfiniteTransition(label = "pulse")
            val alpha by transition.animateFloat(
                initialValue = 0.4f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                label = "pulse-a"
            )
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = alpha))
            )
        } else {
            // The same 8dp dot as in the Connecting branch, at full opacity.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(label, color = WPText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// === Halo power button ===
@Composable
fun PowerButton(
    state: StatusTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same mapping as StatusPill, except that Off shows the plain border colour instead of the
    // muted text colour.
    val ring = when (state) {
        StatusTone.Off -> WPBorder
        StatusTone.Connecting -> WPWarning
        StatusTone.On -> WPSuccess
        StatusTone.Error -> WPDanger
    }
    // Ring colour changes fade over 400ms instead of snapping.
    val ringAnim by animateColorAsState(ring, tween(400), label = "ring")
    val outerGlow = when (state) {
        StatusTone.On -> WPSuccess.copy(alpha = 0.30f)
        StatusTone.Connecting -> WPWarning.copy(alpha = 0.25f)
        StatusTone.Error -> WPDanger.copy(alpha = 0.28f)
        // Off fades the glow out to transparent, which leaves no coloured shadow.
        StatusTone.Off -> Color.Transparent
    }
    // The glow fades over 500ms, a little slower than the 400ms ring.
    val glowAnim by animateColorAsState(outerGlow, tween(500), label = "glow")
    // The transition is created in every state, so the composition structure stays the same when
    // the state changes. Only Connecting uses its value, pulsing the button between 0.97x and
    // 1.04x every 1100ms each way.
    val pulseT = rememberInfiniteTransition(label = "power")
    val pulse by pulseT.animateFloat(
        initialValue = 0.97f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "pulse"
    )
    val scale = if (state == StatusTone.Connecting) pulse else 1f

    val size = 180.dp
    // Scale comes before shadow, so the glow pulses with the button. Clipping before background
    // and clickable keeps both the fill and the press ripple inside the circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(size)
            .scale(scale)
            .shadow(elevation = 24.dp, shape = CircleShape, ambientColor = glowAnim, spotColor = glowAnim)
            .clip(CircleShape)
            .background(WPSurface)
            .border(2.dp, ringAnim, CircleShape)
            .clickable(onClick = onClick)
    ) {
        if (state == StatusTone.Connecting) {
            // At 168dp inside the 180dp button, the spinner leaves 6dp on each side, inside the
            // 2dp ring.
            CircularProgressIndicator(
                modifier = Modifier.size(168.dp),
                color = WPWarning,
                strokeWidth = 2.dp,
            )
        }
        // The icon has no content description; the caller can set one through the modifier, as the
        // home screen does.
        Icon(
            imageVector = Icons.Default.PowerSettingsNew,
            contentDescription = null,
            tint = if (state == StatusTone.On) WPSuccess else WPText,
            modifier = Modifier.size(64.dp)
        )
    }
}

// === Traffic card ===
@Composable
fun TrafficCard(
    upRate: String, upTotal: String,
    downRate: String, downTotal: String,
) {
    // Both rows share one rounded frame, with 8dp between them.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(WPSurface.copy(alpha = 0.85f))
            .border(1.dp, WPBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Upload uses the accent colour and download the success colour, for both the icon and its
        // tile.
        TrafficRow(Icons.Default.ArrowUpward, WPAccent, upRate, upTotal)
        TrafficRow(Icons.Default.ArrowDownward, WPSuccess, downRate, downTotal)
    }
}

@Composable
private fun TrafficRow(icon: ImageVector, color: Color, rate: String, total: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tile is the row colour at 12 percent opacity, behind a 16dp icon in full colour.
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(color.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, tint = color, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(10.dp))
        Text(rate, color = WPText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer takes all remaining width, which pushes the total to the right edge
        // of the row.
        Spacer(Modifier.weight(1f))
        Text(total, color = WPTextMuted, fontSize = 13.sp)
    }
}

// === Bottom nav ===
@Composable
fun BottomNav(current: NavTab, onSelect: (NavTab) -> Unit) {
    // The background comes before navigationBarsPadding, so it also fills the system bar inset.
    // The 72dp height applies to the tab row above that inset.
    Row(
        Modifier
            .fillMaxWidth()
            .background(WPBg)
            .navigationBarsPadding()
            .height(72.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tabs are laid out in the declaration order of NavTab.
        NavTab.values().forEach { tab ->
            val active = tab == current
            // Each button captures its own tab, so a click reports that tab no matter what current
            // is.
            NavButton(tab, active) { onSelect(tab) }
        }
    }
}

@Composable
private fun NavButton(tab: NavTab, active: Boolean, onClick: () -> Unit) {
    // One tint drives both the icon and the label, so they change together.
    val tint = if (active) WPAccent else WPTextMuted
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The label also serves as the content description, so screen readers announce the tab by
        // name.
        Icon(
            imageVector = tab.icon, contentDescription = tab.label,
            tint = tint, modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.height(3.dp))
        Text(
            tab.label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

// === Connection mode toggle (carousel-style picker on the home screen) ===
//
// A horizontal pager that treats modes as pages, looped by repeating the
// mode list. The centred tab is highlighted; neighbours fade and shrink
// as they move away. Settling on another page reports the new mode.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConnectionToggle(
    selected: ConnectionMode,
    onSelect: (ConnectionMode) -> Unit,
    hysteriaAvailable: Boolean,
    vlessAvailable: Boolean,
    amneziaAvailable: Boolean,
    mtprotoAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // The list is rebuilt only when an availability flag changes. Its fixed order defines each
    // mode's logical index, and Whitelist is always marked available.
    val list = remember(hysteriaAvailable, vlessAvailable, amneziaAvailable, mtprotoAvailable) {
        listOf(
            TabSpec("Whitelist", ConnectionMode.Whitelist,  true),
            TabSpec("Hysteria",  ConnectionMode.Hysteria,   hysteriaAvailable),
            TabSpec("VLESS",     ConnectionMode.Vless,      vlessAvailable),
            TabSpec("AmneziaWG", ConnectionMode.Amneziawg,  amneziaAvailable),
            TabSpec("MTProto",   ConnectionMode.Mtproto,    mtprotoAvailable),
        )
    }
    // If selected is not in the list, indexOfFirst gives -1 and this falls back to index 0, the
    // Whitelist tab.
    val selectedIndex = list.indexOfFirst { it.mode == selected }.coerceAtLeast(0)

    // Infinite-loop remap: pageCount is a big multiple of the mode count
    // and the pager starts in the middle block, where physical page N
    // maps to logical index N % size.
    val loopRepeats = 1000
    // With five modes, pageCount is 1000 * 5 = 5000 and the start page is 500 * 5 + selectedIndex,
    // so Vless (index 2) starts at page 2502. That leaves about 2500 pages of swiping room on each
    // side.
    val state = rememberPagerState(
        pageCount = { loopRepeats * list.size },
        initialPage = (loopRepeats / 2) * list.size + selectedIndex,
        initialPageOffsetFraction = 0f,
    )
    // The scope is tied to this composition, so a tap-started scroll is cancelled if the toggle
    // leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    // External state drives the visual page: if the selected mode differs
    // from the current visual position, animate the pager there.
    LaunchedEffect(selectedIndex) {
        // Read when the effect starts, which is on first composition and whenever selectedIndex
        // changes.
        val currentPage = state.currentPage
        // Adding list.size before the second modulo keeps the result in 0 until list.size even if
        // the page number were negative.
        val currentLogical = ((currentPage % list.size) + list.size) % list.size
        // Nothing runs when the pager already shows the mode, as after a settle that reported this
        // mode itself.
        if (currentLogical != selectedIndex) {
            // Walk the shortest direction around the logical ring.
            val delta = shortestDelta(list, currentLogical, selectedIndex)
            state.animateScrollToPage(
                page = currentPage + delta,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMediumLow,
                ),
            )
        }
    }

    // Fire only when the swipe SETTLES into another page, so the mode
    // change commits after the fling finishes.
    LaunchedEffect(state.settledPage) {
        // Uses the same non-negative modulo as above, so page 2502 with five modes gives logical
        // index 2.
        val logical = ((state.settledPage % list.size) + list.size) % list.size
        val newMode = list[logical].mode
        // The guard stops an echo. After the effect above scrolls to the externally selected mode,
        // the settled page already matches selected, so onSelect is not called again. On first
        // composition the initial page also matches, so nothing fires.
        if (newMode != selected) onSelect(newMode)
    }

    // At most one page per fling, with a springy snap.
    val flingBehavior = PagerDefaults.flingBehavior(
        state = state,
        pagerSnapDistance = PagerSnapDistance.atMost(1),
        snapAnimationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )

    // The toggle takes 85 percent of the width it is given, and BoxWithConstraints exposes that
    // width as maxWidth for the padding below.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth(0.85f),
    ) {
        // Fixed-width page slots; the horizontal content padding centres
        // the settled page inside the available width.
        val minTabDp = 96.dp
        // halfGap is chosen so that one 96dp slot plus padding on both sides fills maxWidth, which
        // puts the settled page in the centre. For example, 300dp gives (300 - 96) / 2 = 102dp on
        // each side. This assumes maxWidth is at least minTabDp; otherwise the padding would be
        // negative.
        val halfGap = (maxWidth - minTabDp) / 2

        // One framed background for the whole toggle; the pager inside
        // only draws the tabs.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(WPSurface2.copy(alpha = 0.85f))
                .border(1.dp, WPBorder, RoundedCornerShape(50))
                .padding(vertical = 2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Pages are a fixed 96dp with zero spacing, so page centres are exactly 96dp apart and
            // the padding math above holds.
            HorizontalPager(
                state = state,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp),
                contentPadding = PaddingValues(horizontal = halfGap),
                pageSize = PageSize.Fixed(minTabDp),
                pageSpacing = 0.dp,
                flingBehavior = flingBehavior,
            ) { page ->
                val logical = ((page % list.size) + list.size) % list.size
                // Distance of this page from the current scroll position.
                val x = (
                    (page - state.currentPage) - state.currentPageOffsetFraction
                ).coerceIn(-1f, 1f)
                // progress runs from 1 at the centre down to 0.2 at one page away, for example 0.6
                // at half a page. Side tabs therefore never become fully transparent.
                val progress = 1f - abs(x) * 0.8f
                // active is true only for the page at currentPage. It makes ConnectionTab start
                // from the muted colour instead of the dim one.
                ConnectionTab(
                    label = list[logical].label,
                    progress = progress,
                    active = page == state.currentPage,
                    onClick = {
                        coroutineScope.launch {
                            // Tapping a tab only scrolls to it. The mode is reported later by the
                            // settledPage effect, the same path a swipe takes.
                            state.animateScrollToPage(
                                page = page,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioNoBouncy,
                                    stiffness = Spring.StiffnessLow,
                                ),
                            )
                        }
                    },
                )
            }
        }
    }
}

// Shortest wrap-around distance from logical `from` to logical `to`
// on a ring of size `list.size`.
private fun shortestDelta(list: List<TabSpec>, from: Int, to: Int): Int {
    // The result always lies in -n/2..n/2. For n = 5, going from 4 to 0 gives -4 + 5 = 1, and
    // going from 0 to 3 gives 3 - 5 = -2.
    val n = list.size
    var d = to - from
    // With an even count, a tie keeps the direct direction: for n = 4, going from 0 to 2 stays 2,
    // and going from 2 to 0 stays -2.
    if (d > n / 2) d -= n
    if (d < -n / 2) d += n
    return d
}

// One tab in the carousel-style page row. Its look is driven by
// `progress` (0..1):
//   bg     = accent.copy(alpha = progress)
//   fg     = lerp(muted or dim, text, progress)
//   scale  = 0.92 + 0.08 * progress
@Composable
private fun ConnectionTab(
    label: String,
    progress: Float,
    active: Boolean,
    onClick: () -> Unit,
) {
    // The centred tab fades from muted and the others from dim, so the side tabs end up darker at
    // the same progress.
    val fg = lerp(
        if (active) WPTextMuted else WPTextDim,
        WPText,
        progress,
    )
    // Since progress is at least 0.2 here, the smallest scale is 0.92 + 0.016 = 0.936.
    val scale = 0.92f + 0.08f * progress

    // graphicsLayer scales only the drawing, so shrinking a tab moves neither its layout slot nor
    // its neighbours. The 2dp padding keeps a gap between adjacent tabs.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(50))
            .background(WPAccent.copy(alpha = progress))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (progress > 0.5f) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

// === Launch MTProto proxy button ===
@Composable
fun MtprotoLaunchButton(onClick: () -> Unit) {
    // The whole card is the click target; clipping before clickable keeps the ripple inside the
    // rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(WPSurface.copy(alpha = 0.92f))
            .border(1.dp, WPBorder, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // On an 80dp square, a 50 percent corner radius makes a circle.
        Box(
            Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(50))
                .background(WPAccent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Send,
                null,
                tint = WPText,
                modifier = Modifier.size(38.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Открыть прокси в Telegram",
            color = WPText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "tg://proxy откроет диалог подключения",
            color = WPTextMuted,
            fontSize = 12.sp,
        )
    }
}

// === Glassmorphic card ===
@Composable
fun WPCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so its size and placement apply outside the clip, fill
    // and border; contentPadding sits inside the border.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(WPSurface.copy(alpha = 0.92f))
            .border(1.dp, WPBorder, RoundedCornerShape(14.dp))
            .padding(contentPadding)
    ) { content() }
}
