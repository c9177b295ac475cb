/*
 * Paints the weather screen's custom graphics on Compose canvases: an animated sky backdrop, a
 * scrolling hourly temperature and rain-chance chart, a wind compass, a sunrise-to-sunset arc and
 * a low-to-high range bar. Each composable takes plain values and draws with the shared Ink
 * colours and Type styles. Beyond the backdrop's infinite transition, the chart's scroll position
 * and the remembered text measurers, none of them holds state. HourlyChart calls iconFor for each
 * hour's icon, and iconFor maps a weather code through kindOf to a drawable; the formatters below
 * supply the hour and weekday labels.
 */
package live.exploreruk.weather.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import live.exploreruk.weather.R
import live.exploreruk.weather.data.Day
import live.exploreruk.weather.data.Hour
import live.exploreruk.weather.data.Kind
import live.exploreruk.weather.data.Units
import live.exploreruk.weather.data.kindOf

/**
 * Public 24-hour hour:minute formatter; the hour-only and weekday formatters below are private to
 * this file.
 */
val HHMM = DateTimeFormatter.ofPattern("HH:mm")
private val HH = DateTimeFormatter.ofPattern("HH")
/**
 * Pinned to Locale.UK so weekday abbreviations stay English whatever the device locale;
 * HourlyChart upper-cases them at its midnight separators.
 */
private val DOW = DateTimeFormatter.ofPattern("EEE", Locale.UK)

/**
 * Only the clear and partly kinds use isDay to pick a sun or moon variant; every other kind
 * ignores it, and drizzle and rain share one icon.
 */
fun iconFor(code: Int, isDay: Boolean): Int = when (kindOf(code)) {
    Kind.CLEAR -> if (isDay) R.drawable.ic_wx_sun else R.drawable.ic_wx_moon
    Kind.PARTLY -> if (isDay) R.drawable.ic_wx_sun_cloud else R.drawable.ic_wx_moon_cloud
    Kind.CLOUD -> R.drawable.ic_wx_cloud
    Kind.FOG -> R.drawable.ic_wx_fog
    Kind.DRIZZLE, Kind.RAIN -> R.drawable.ic_wx_rain
    Kind.SNOW -> R.drawable.ic_wx_snow
    Kind.STORM -> R.drawable.ic_wx_storm
}

// ————————————————————————————————————————————————————————————————
// SkyBackdrop — a slowly drifting radial gradient backdrop.
// Canvas-based, animates on a reversing 14 s loop.
// ————————————————————————————————————————————————————————————————

@Composable
fun SkyBackdrop(topColor: Color, midColor: Color, lowColor: Color) {
    // The transition runs for as long as SkyBackdrop stays in composition, and linear easing moves
    // the gradient centres at a constant speed that changes only when the direction reverses.
    val t = rememberInfiniteTransition(label = "sky")
    val drift by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Reverse),
        label = "drift",
    )

    // Layer order matters: the opaque ink fill comes first, then two translucent radial tints,
    // then the vertical darkening, which goes last so it covers both tints near the bottom edge.
    // As drift goes from 0 to 1, the top tint's centre moves from 0.15 to 0.40 of the width while
    // the low tint's centre moves the other way, from 0.95 to 0.75.
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Base inky wash
        drawRect(Ink.ink)

        // Top tint, drift slightly left/right with the animation
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(topColor.copy(alpha = 0.95f), midColor.copy(alpha = 0.55f), Color.Transparent),
                center = Offset(size.width * (0.15f + 0.25f * drift), -size.height * 0.04f),
                radius = size.width * 1.35f,
            ),
        )

        // Low tint, anchored on the right side
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(lowColor.copy(alpha = 0.10f), Color.Transparent),
                center = Offset(size.width * (0.95f - 0.20f * drift), size.height * 0.55f),
                radius = size.width * 0.9f,
            ),
        )

        // Darken towards the bottom edge
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    0.55f to Ink.ink.copy(alpha = 0.55f),
                    1f to Ink.ink,
                ),
            ),
        )
    }
}

// ————————————————————————————————————————————————————————————————
// HourlyChart — horizontally scrolling temperature curve + precip column.
// ————————————————————————————————————————————————————————————————

@Composable
fun HourlyChart(hours: List<Hour>, units: Units, accent: Color) {
    // At most 25 entries are drawn, and an empty list draws nothing, not even labels, which also
    // keeps pp[0] and pp.last() below from failing.
    val pts = hours.take(25)
    if (pts.isEmpty()) return
    val cellW = 58.dp
    // The label row and the canvas both use this width, so label column i sits over canvas point
    // i; 25 hours gives 1450 dp, which is why the box scrolls horizontally.
    val chartW = cellW * pts.size
    val measurer = rememberTextMeasurer()
    val tempStyle = TextStyle(color = Ink.bone, fontSize = 16.sp, fontFamily = Type.condensed)
    val precipStyle = TextStyle(color = Ink.rain, fontSize = 10.sp, fontFamily = Type.mono)
    val dayStyle = TextStyle(color = Ink.brass, fontSize = 10.sp, fontFamily = Type.mono, letterSpacing = 1.sp)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.width(chartW)) {
            // 1) hour labels + icons
            Row {
                pts.forEachIndexed { i, h ->
                    Column(modifier = Modifier.width(cellW), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The first cell always reads "Now" in the brighter colour, whatever its
                        // actual time.
                        Text(
                            if (i == 0) "Now" else h.time.format(HH),
                            style = Type.label.copy(color = if (i == 0) Ink.bone else Ink.mute),
                        )
                        Spacer(Modifier.height(8.dp))
                        Image(painterResource(iconFor(h.code, h.isDay)),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp))
                    }
                }
            }
            // 2) the chart canvas: temperature curve with precipitation bars below
            Canvas(modifier = Modifier.width(chartW).height(132.dp)) {
                // padT and padB are y positions rather than margins: the hottest temperature maps
                // to 30 dp from the top and the coldest to 70 dp.
                val stepPx = cellW.toPx()
                val padT = 30.dp.toPx()
                val padB = 70.dp.toPx()
                val temps = pts.map { it.temp }
                // NaN temperatures are left out of the min and max, and if every value is NaN the
                // range falls back to 0..1.
                val tMin = temps.filter { !it.isNaN() }.minOrNull() ?: 0.0
                val tMax = temps.filter { !it.isNaN() }.maxOrNull() ?: 1.0
                // A span of at least one degree avoids dividing by zero on a flat day; if every
                // hour reads 12.0, the span is 1 and every point sits at padB.
                val span = (tMax - tMin).coerceAtLeast(1.0)

                // For example, with tMin 10, tMax 20, padT 30 and padB 70, a temperature of 15
                // maps to 70 - 0.5 * 40 = 50.
                fun yAt(tc: Double): Float = (padB - (tc - tMin) / span * (padB - padT)).toFloat()

                // Points sit at cell centres, and a NaN hour is placed at the bottom of the range
                // so the path stays unbroken.
                val pp = pts.mapIndexed { i, h ->
                    Offset(stepPx * (i + 0.5f), yAt(if (h.temp.isNaN()) tMin else h.temp))
                }

                // Day separator lines + day labels at midnight
                pts.forEachIndexed { i, h ->
                    val hh = h.time.hour
                    // Index 0 is skipped, so no separator is drawn on the left edge even when the
                    // data starts at midnight; the line falls on the midnight cell's left
                    // boundary.
                    if (i > 0 && hh == 0) {
                        val x = stepPx * i
                        drawLine(Ink.line2, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                        val txt = h.time.format(DOW).uppercase(Locale.ROOT)
                        drawText(measurer, txt, topLeft = Offset(x + 4.dp.toPx(), 0f), style = dayStyle)
                    }
                }

                // Smooth cubic curve
                val curve = Path().apply {
                    // The curve starts at the first point, so pts must be non-empty, which the
                    // early return guarantees.
                    moveTo(pp[0].x, pp[0].y)
                    for (i in 1 until pp.size) {
                        val p0 = pp[i - 1]; val p1 = pp[i]
                        val midX = (p0.x + p1.x) / 2
                        // Both control points share the midpoint x and take the endpoints' own y
                        // values, so each segment changes monotonically and never overshoots above
                        // or below its two points.
                        cubicTo(midX, p0.y, midX, p1.y, p1.x, p1.y)
                    }
                }
                // The fill drops to 8 dp below padB so it reaches beneath the coldest point, and
                // the gradient ends at the same y so the fill fades out there.
                val area = Path().apply {
                    addPath(curve)
                    lineTo(pp.last().x, padB + 8.dp.toPx())
                    lineTo(pp.first().x, padB + 8.dp.toPx())
                    close()
                }
                drawPath(
                    path = area,
                    brush = Brush.verticalGradient(listOf(accent.copy(alpha = 0.28f), Color.Transparent), startY = padT, endY = padB + 8.dp.toPx()),
                )
                // The stroke is drawn after the fill so the line sits on top of it.
                drawPath(curve, color = accent, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))

                // Dots + temperature labels
                pp.forEachIndexed { i, p ->
                    drawCircle(color = Ink.ink, radius = 4.dp.toPx(), center = p)
                    // A 4 dp ink disc under a 2.6 dp coloured dot gives each point a dark ring,
                    // and the first point uses bone to match the "Now" label.
                    drawCircle(color = if (i == 0) Ink.bone else accent, radius = 2.6.dp.toPx(), center = p)
                    val txt = units.temp(pts[i].temp)
                    val measured = measurer.measure(txt, tempStyle)
                    // Each label is centred horizontally 6 dp above its point, and padT's 30 dp
                    // leaves room for it above the hottest point.
                    drawText(measured, topLeft = Offset(p.x - measured.size.width / 2f, p.y - measured.size.height - 6.dp.toPx()))
                }

                // Precipitation bars along the bottom
                val barH = 34.dp.toPx()
                // On the 132 dp canvas, each bar track runs from 96 dp to 130 dp, below the fill's
                // lower edge at 78 dp, and a percentage label sits just above the track.
                val baseY = size.height - 2.dp.toPx()
                pts.forEachIndexed { i, h ->
                    val cx = stepPx * (i + 0.5f)
                    val w = 16.dp.toPx()
                    val left = cx - w / 2f
                    drawRoundRect(
                        color = Ink.line,
                        topLeft = Offset(left, baseY - barH),
                        size = Size(w, barH),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                    // Clamping keeps the fill inside the track; at 50 %, the fill is 17 dp tall
                    // with alpha 0.35 + 0.325 = 0.675.
                    val pr = h.rainProb.coerceIn(0, 100)
                    if (pr > 0) {
                        val rh = barH * pr / 100f
                        drawRoundRect(
                            color = Ink.rain.copy(alpha = 0.35f + 0.65f * pr / 100f),
                            topLeft = Offset(left, baseY - rh),
                            size = Size(w, rh),
                            cornerRadius = CornerRadius(4.dp.toPx()),
                        )
                    }
                    // Chances from 1 to 9 % still get a short bar but no label.
                    if (pr >= 10) {
                        val text = "$pr%"
                        val measured = measurer.measure(text, precipStyle)
                        drawText(measured, topLeft = Offset(cx - measured.size.width / 2f, baseY - barH - measured.size.height - 2.dp.toPx()))
                    }
                }
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————
// Compass — 36-tick ring with a rotating needle.
// ————————————————————————————————————————————————————————————————

@Composable
fun Compass(heading: Int, needleColor: Color, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = Ink.brass, fontSize = 10.sp, fontFamily = Type.mono)
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The 2 dp inset keeps the 1 dp ring stroke, which is centred on r, inside the canvas.
        val r = (size.minDimension / 2f) - 2.dp.toPx()

        drawCircle(Ink.line2, radius = r, center = Offset(cx, cy), style = Stroke(width = 1.dp.toPx()))
        // Ticks
        for (i in 0 until 36) {
            // Tick i sits i * 10 degrees clockwise from the top; subtracting 90 degrees moves
            // angle 0 from pointing right to pointing up, because y grows downward on screen.
            val a = (i * 10 - 90) * PI / 180.0
            // Ticks 0, 9, 18 and 27 fall at 0, 90, 180 and 270 degrees, so the four cardinal ticks
            // are longer (9 dp instead of 5 dp) and brighter.
            val long = i % 9 == 0
            val inner = r - (if (long) 9f else 5f).dp.toPx()
            val tickColor = if (long) Ink.bone else Ink.line2
            drawLine(
                color = tickColor,
                start = Offset(cx + (cos(a) * inner).toFloat(),
                               cy + (sin(a) * inner).toFloat()),
                end = Offset(cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat()),
                strokeWidth = 1.2.dp.toPx(),
            )
        }
        // North label
        val N = measurer.measure("N", labelStyle); drawText(N, topLeft = Offset(cx - N.size.width / 2f, cy - r + 11.dp.toPx()))

        // Rotated needle
        rotate(degrees = heading + 180f, pivot = Offset(cx, cy)) {
            // The needle is built pointing up and then turned clockwise by heading + 180 degrees,
            // so the arrowhead points away from the heading: heading 0 points it down and heading
            // 90 points it left.
            val headLen = r - 16.dp.toPx()
            val tailLen = headLen * 0.7f
            val needle = Path().apply {
                moveTo(cx, cy - headLen)
                lineTo(cx - 7.dp.toPx(), cy - headLen + 13.dp.toPx())
                lineTo(cx + 7.dp.toPx(), cy - headLen + 13.dp.toPx())
                close()
            }
            // The shaft stops 8 dp short of the tip, inside the 13 dp triangle, so its round cap
            // stays hidden under the arrowhead.
            drawLine(needleColor, Offset(cx, cy + tailLen), Offset(cx, cy - headLen + 8.dp.toPx()), 3.dp.toPx(), cap = StrokeCap.Round)
            drawPath(needle, color = needleColor)
            // The ink disc under the smaller coloured disc gives the pivot hub a dark ring, drawn
            // last so it covers the shaft.
            drawCircle(Ink.ink, radius = 5.dp.toPx(), center = Offset(cx, cy))
            drawCircle(needleColor, radius = 3.dp.toPx(), center = Offset(cx, cy))
        }
    }
}

// ————————————————————————————————————————————————————————————————
// SunArc — half-circle with a dot showing where now sits between sunrise/sunset.
// ————————————————————————————————————————————————————————————————

@Composable
fun SunArc(day: Day, now: LocalDateTime, modifier: Modifier = Modifier) {
    // If either time is null, only the horizon and the dashed outline are drawn.
    val sr = day.sunrise; val ss = day.sunset
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h - 4.dp.toPx()
        // The radius takes the smaller of the half-width less 8 dp and the height less 10 dp, so
        // the arc fits in both wide and tall canvases.
        val r = (cx - 8.dp.toPx()).coerceAtMost(cy - 6.dp.toPx())

        // Horizon line
        drawLine(Ink.line2, Offset(0f, cy), Offset(w, cy), 1.dp.toPx())
        // Half-arc outline (dashed)
        val path = Path()
        for (i in 0..60) {
            // Angles from PI to 2 PI give negative sine, which lies above the horizon on screen,
            // so the 61 points trace the arc from the left end over the top to the right end.
            val ang = PI + (PI * i / 60.0)
            val x = cx + (cos(ang) * r).toFloat()
            val y = cy + (sin(ang) * r).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The dash lengths are raw pixels rather than dp.
        drawPath(path, color = Ink.line2, style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f))))

        // Sun dot
        if (sr != null && ss != null) {
            // A floor of one second avoids dividing by zero when sunset is not after sunrise.
            val total = Duration.between(sr, ss).seconds.toDouble().coerceAtLeast(1.0)
            // This is the fraction of daylight already gone: with sunrise 06:00, sunset 18:00 and
            // now 09:00, it is 0.25; before sunrise or after sunset, neither the highlight nor the
            // dot is drawn.
            val elapsed = Duration.between(sr, now).seconds.toDouble() / total
            if (elapsed in 0.0..1.0) {
                // Highlight to elapsed point
                val activePath = Path()
                // The highlight uses floor(60 * elapsed) segments, with at least 1, and its last
                // point lands exactly at PI + PI * elapsed; at 0.25 that is 15 segments ending at
                // 225 degrees.
                for (i in 0..((60 * elapsed).toInt().coerceAtLeast(1))) {
                    val a = PI + (PI * elapsed * i / ((60 * elapsed).toInt().coerceAtLeast(1)))
                    val x = cx + (cos(a) * r).toFloat()
                    val y = cy + (sin(a) * r).toFloat()
                    if (i == 0) activePath.moveTo(x, y) else activePath.lineTo(x, y)
                }
                drawPath(activePath, color = Ink.brass, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
                // Dot
                val a = PI + (PI * elapsed)
                val x = cx + (cos(a) * r).toFloat()
                val y = cy + (sin(a) * r).toFloat()
                drawCircle(Ink.brass.copy(alpha = 0.25f), radius = 12.dp.toPx(), center = Offset(x, y))
                drawCircle(Ink.brass, radius = 6.dp.toPx(), center = Offset(x, y))
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————
// RangeBar — the low → high span inside the full range.
// ————————————————————————————————————————————————————————————————

@Composable
fun RangeBar(low: Double, high: Double, rangeMin: Double, rangeMax: Double, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // A floor of 1 on the span avoids dividing by zero when the range is empty.
        val span = (rangeMax - rangeMin).coerceAtLeast(1.0)
        // Track
        drawRoundRect(Ink.ink3, size = Size(size.width, size.height), cornerRadius = CornerRadius(size.height / 2))
        // If either bound is NaN, only the empty track is drawn.
        if (low.isNaN() || high.isNaN()) return@Canvas
        // With a range of 0 to 20 and a width of 200 px, a low of 5 and a high of 15 give a = 50
        // and b = 150.
        val a = ((low - rangeMin) / span * size.width).toFloat()
        // The fill is always at least as wide as it is tall, so even a zero span draws as a full
        // round pill.
        val b = ((high - rangeMin) / span * size.width).toFloat().coerceAtLeast(a + size.height)
        drawRoundRect(
            brush = Brush.horizontalGradient(listOf(Ink.rain, Ink.moss, Ink.brass, Ink.signal), startX = 0f, endX = size.width),
            topLeft = Offset(a, 0f),
            size = Size(b - a, size.height),
            cornerRadius = CornerRadius(size.height / 2),
        )
    }
}
