/*
 * Draws a Glance home-screen widget from the forecast and units held by Store, and draws it again
 * whenever Store's change stream emits. provideGlance collects that stream and keys Content on its
 * latest value, so each emission rebuilds the body with a fresh loadForecast result and the
 * current units. Content reads LocalSize to choose which sections appear: wide widgets gain five
 * hourly columns, and tall widgets gain the rain summary and drone verdict. bgFor picks the
 * background photo from the weather kind, the day flag and how near the time is to sunrise or
 * sunset. Tapping anywhere on the widget opens MainActivity.
 */
package live.exploreruk.weather.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.Duration
import java.time.format.DateTimeFormatter
import live.exploreruk.weather.MainActivity
import live.exploreruk.weather.R
import live.exploreruk.weather.data.Forecast
import live.exploreruk.weather.data.Kind
import live.exploreruk.weather.data.Store
import live.exploreruk.weather.data.Units
import live.exploreruk.weather.data.Verdict
import live.exploreruk.weather.data.droneCall
import live.exploreruk.weather.data.kindOf
import live.exploreruk.weather.data.labelOf
import live.exploreruk.weather.data.rainSummary
import live.exploreruk.weather.ui.HHMM
import live.exploreruk.weather.ui.iconFor

/** The home-screen widget: the saved forecast in the saved units, drawn at the widget's own size. */
class WeatherWidget : GlanceAppWidget() {
    /**
     * Exact sizing makes LocalSize report the widget's real dimensions, which the 240dp and 200dp
     * thresholds in Content depend on.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * One Store is created per call and shared by the change stream and every redraw inside
     * provideContent.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val store = Store(context)
        provideContent {
            // Each change of the units or the saved forecast draws the widget again.
            val change = remember { store.changes() }.collectAsState(0L)
            // Keying on the latest change value discards the old subtree and runs loadForecast
            // again. Because the initial value is 0L, the first draw happens before the stream
            // emits anything.
            key(change.value) { Content(store.loadForecast(), store.units) }
        }
    }

    companion object {
        /** Redraws every placed widget. */
        suspend fun refreshAll(context: Context) = WeatherWidget().updateAll(context)
    }
}

/** Text palette: bone, mute and accent colours. */
private val BONE = Color(0xFFECE6D8)
private val MUTE = Color(0xFFB4BBB4)
/**
 * BRASS is used for the masthead and also for CAUTION, MOSS for GO and SIGNAL for GROUNDED.
 */
private val BRASS = Color(0xFFC9A45C)
private val MOSS = Color(0xFF8FA65A)
private val SIGNAL = Color(0xFFE2603E)

/** Background photo for the widget, chosen by the current weather. */
private fun bgFor(f: Forecast?): Int {
    // With no forecast the night photo is used, and Content draws nothing over it.
    if (f == null) return R.drawable.wbg_night
    val c = f.current
    // Golden hour: within 50 minutes of sunrise or sunset.
    val goldenHour = f.today?.let { day ->
        val marks = listOfNotNull(day.sunrise, day.sunset)
        // Taking abs counts the minutes before and after each mark alike. With sunset at 20:10,
        // 19:25 is 45 minutes away, so it is golden hour, while 21:05 is 55 minutes away, so it is
        // not. toMinutes truncates, so 50 min 59 s still counts.
        marks.any { Duration.between(it, c.time).abs().toMinutes() <= 50 }
    } ?: false
    // The when has no else branch, so every Kind needs a branch here. Golden hour only affects
    // CLEAR and PARTLY, so a storm at sunset still gets the storm photo.
    return when (kindOf(c.code)) {
        Kind.STORM -> R.drawable.wbg_storm
        Kind.SNOW -> R.drawable.wbg_snow
        Kind.RAIN, Kind.DRIZZLE -> R.drawable.wbg_rain
        Kind.FOG -> R.drawable.wbg_fog
        Kind.CLOUD -> if (c.isDay) R.drawable.wbg_cloud else R.drawable.wbg_night
        Kind.CLEAR, Kind.PARTLY ->
            if (goldenHour) R.drawable.wbg_golden
            else if (c.isDay) R.drawable.wbg_day else R.drawable.wbg_night
    }
}

/**
 * Two-digit hour for the hourly tiles, for example 07.
 */
private val HOUR = DateTimeFormatter.ofPattern("HH")

/**
 * When condensed is false, the null family leaves the default font in place.
 */
private fun style(
    size: Int,
    color: Color,
    bold: Boolean = false,
    condensed: Boolean = false,
) = TextStyle(
    color = ColorProvider(color),
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontFamily = if (condensed) CONDENSED else null,
)

/**
 * The system condensed sans family, used for the temperatures and the weather label.
 */
private val CONDENSED = FontFamily("sans-serif-condensed")

/** The widget body. Responsive — adapts to its own size via LocalSize. */
@Composable
fun Content(f: Forecast?, u: Units) {
    val size = LocalSize.current
    // For example, a 250×180 dp widget shows the hourly row but not the rain and drone section.
    val wide = size.width >= 240.dp
    val tall = size.height >= 200.dp

    Box(
        GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(bgFor(f)))
            .clickable(actionStartActivity<MainActivity>(actionParametersOf()))
            .padding(14.dp),
    ) {
        if (f == null) {
            // return@Box leaves only the background and the tap target.
            Column {} // nothing to show yet
            return@Box
        }
        val c = f.current
        val day = f.today

        Column(GlanceModifier.fillMaxSize()) {
            // Place + time, the masthead line.
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    f.place.name.uppercase(),
                    style = style(11, BRASS, bold = true),
                    maxLines = 1,
                    modifier = GlanceModifier.defaultWeight(),
                )
                Text(c.time.format(HHMM), style = style(10, MUTE))
            }

            // The big number + icon.
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The temperature is formatted by the saved units and is larger on wide widgets.
                Text(
                    u.temp(c.temp),
                    style = style(if (wide) 52 else 44, BONE, bold = true, condensed = true),
                )
                Spacer(GlanceModifier.defaultWeight())
                Image(
                    provider = ImageProvider(iconFor(c.code, c.isDay)),
                    contentDescription = labelOf(c.code),
                    modifier = GlanceModifier.size(if (wide) 46.dp else 38.dp),
                )
            }
            Text(labelOf(c.code), style = style(13, BONE, bold = true, condensed = true), maxLines = 1)

            // Hi / lo.
            Text(
                "H ${u.temp(day?.max ?: Double.NaN)}  L ${u.temp(day?.min ?: Double.NaN)}",
                style = style(11, MUTE),
                maxLines = 1,
            )

            // Next five hours — wide tiles only.
            if (wide) {
                Spacer(GlanceModifier.height(8.dp))
                Row(GlanceModifier.fillMaxWidth()) {
                    // This skips the first hourly entry and takes up to five. If fewer remain, the
                    // equally weighted columns widen to fill the row.
                    f.hours.drop(1).take(5).forEach { h ->
                        Column(
                            GlanceModifier.defaultWeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(h.time.format(HOUR), style = style(10, MUTE))
                            Image(
                                provider = ImageProvider(iconFor(h.code, h.isDay)),
                                contentDescription = null,
                                modifier = GlanceModifier.size(22.dp),
                            )
                            Text(u.temp(h.temp), style = style(12, BONE, bold = true, condensed = true))
                        }
                    }
                }
            }

            // Rain + drone call — taller tiles only.
            if (tall) {
                Spacer(GlanceModifier.height(10.dp))
                // The rain summary may wrap to a second line before it is cut off.
                Text(rainSummary(f), style = style(12, BONE), maxLines = 2)
                Spacer(GlanceModifier.height(6.dp))
                val call = droneCall(f)
                // The when is exhaustive over Verdict, so each verdict maps to one accent colour.
                val accent = when (call.verdict) {
                    Verdict.GO -> MOSS; Verdict.CAUTION -> BRASS; Verdict.GROUNDED -> SIGNAL
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("DRONE ", style = style(10, MUTE, bold = true))
                    Text(call.verdict.name, style = style(12, accent, bold = true, condensed = true))
                    Spacer(GlanceModifier.width(8.dp))
                    // The gust shown is the current reading, converted and labelled with the saved
                    // wind unit.
                    Text(
                        "Gusts ${u.wind(c.gust)} ${u.windUnit}",
                        style = style(11, MUTE),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
