/*
 * Paints a full-size animated backdrop: a solid WPBg fill with four translucent red and white
 * glows that drift and pulse over it. AnimatedBackground owns one infinite phase clock and, each
 * frame, passes the phase to drawOrb once per orb with that orb's speed, offset, two anchor
 * points, base radius and color. drawOrb turns the phase into one 0 to 1 value that sets both
 * position and size.
 */
package ru.dalmera.wgate.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.sin

@Composable
fun AnimatedBackground(modifier: Modifier = Modifier) {
    // Phase is read only inside the Canvas draw lambda, so each new phase value causes a redraw.
    val transition = rememberInfiniteTransition(label = "aurora")
    // Phase climbs linearly by 1 every 28 seconds, from 0 to 10, then jumps back to 0. Every orb's
    // speed times 10 is whole, so each orb ends a whole number of cycles and the jump doesn't show.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 280_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "aurora-phase",
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WPBg),
    ) {
        // Offscreen compositing draws all four orbs into one layer first, then puts that layer
        // over the WPBg fill.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            // Centers are fractions of width and height and radii a fraction of the shorter side,
            // so the layout scales with the canvas; later orbs paint over earlier ones.
            drawOrb(phase, 1.0f, 0.10f,
                Offset(size.width * 0.10f, size.height * 0.20f),
                Offset(size.width * 0.30f, size.height * 0.35f),
                size.minDimension * 0.7f, Color(0xFFFF2D3A).copy(alpha = 0.55f))

            drawOrb(phase, 0.8f, 0.42f,
                Offset(size.width * 0.85f, size.height * 0.15f),
                Offset(size.width * 0.65f, size.height * 0.30f),
                size.minDimension * 0.62f, Color(0xFFFF5A6C).copy(alpha = 0.40f))

            drawOrb(phase, 0.6f, 0.70f,
                Offset(size.width * 0.70f, size.height * 0.80f),
                Offset(size.width * 0.85f, size.height * 0.65f),
                size.minDimension * 0.78f, Color(0xFFDC2626).copy(alpha = 0.38f))

            drawOrb(phase, 1.1f, 0.20f,
                Offset(size.width * 0.20f, size.height * 0.78f),
                Offset(size.width * 0.08f, size.height * 0.92f),
                size.minDimension * 0.5f, Color(0xFFFFFFFF).copy(alpha = 0.08f))
        }
    }
}

// Draws a soft radial orb that drifts between two centers and pulses in size as the phase advances.
private fun DrawScope.drawOrb(
    phase: Float,
    speed: Float,
    offset: Float,
    centerStart: Offset,
    centerEnd: Offset,
    radius: Float,
    color: Color,
) {
    // sin(θ − π/2) equals −cos θ, so t = (1 − cos θ)/2 eases from 0 at a cycle's start to 1 at
    // half cycle and back. For the first orb at phase 0, the fraction is 0.10, cos(0.2π) ≈ 0.809,
    // so t ≈ 0.095.
    val t = (sin(((phase * speed + offset) % 1f * 2f * Math.PI).toFloat() - (Math.PI / 2.0).toFloat()) + 1f) / 2f
    val cx = centerStart.x + (centerEnd.x - centerStart.x) * t
    val cy = centerStart.y + (centerEnd.y - centerStart.y) * t
    // Scale runs from 0.82 at t 0 to 1.18 at t 1, so each orb is largest at centerEnd.
    val pulseScale = 1f + (t - 0.5f) * 0.18f * 2f
    val r = radius * pulseScale

    // Gradient and circle share center and radius, so the color fades to fully transparent exactly
    // at the edge.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = Offset(cx, cy),
            radius = r,
        ),
        radius = r,
        center = Offset(cx, cy),
        blendMode = BlendMode.SrcOver,
    )
}
