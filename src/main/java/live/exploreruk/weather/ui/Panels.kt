/*
 * Draws the forecast panels that the home screen stacks: a top bar, the hero, the days list, wind,
 * sun and details, the outdoor calls and the attribution footer. Each panel is a stateless
 * composable that takes a Forecast, the chosen Units for converting temperatures and wind, and an
 * accent colour from the caller. Units does the converting and formatting, and the data package's
 * helpers supply the verdicts, summaries, labels and compass points, so these functions only
 * arrange text, icons and drawings. Each panel is wrapped in Panel, and two local TextStyle
 * builders give the display and condensed faces.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong
import live.exploreruk.weather.data.Forecast
import live.exploreruk.weather.data.Units
import live.exploreruk.weather.data.Verdict
import live.exploreruk.weather.data.cardinal
import live.exploreruk.weather.data.droneCall
import live.exploreruk.weather.data.groundCall
import live.exploreruk.weather.data.labelOf
import live.exploreruk.weather.data.rainSummary

/**
 * Both format in UK English: the short weekday, the day of the month without a leading zero and,
 * in TODAY, the short month name.
 */
private val TODAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
private val DAY = DateTimeFormatter.ofPattern("EEE d", Locale.UK)

/**
 * The display face in its heaviest weight at the given sp size, bone unless a colour is passed.
 */
private fun big(size: Int, color: Color = Ink.bone) =
    TextStyle(fontFamily = Type.display, fontWeight = FontWeight.Black, fontSize = size.sp, color = color)

/**
 * The condensed face in bold, used for condition labels and verdicts.
 */
private fun condensed(size: Int, color: Color = Ink.bone) =
    TextStyle(fontFamily = Type.condensed, fontWeight = FontWeight.Bold, fontSize = size.sp, color = color)

/** A rounded value with its unit; NaN shows as a dash. */
private fun whole(v: Double, unit: String) = if (v.isNaN()) "–" else "${v.roundToLong()}$unit"

/**
 * The date comes from the device clock and zone at composition, not from the forecast's place.
 */
@Composable
fun TopBar(locating: Boolean, onLocate: () -> Unit, onSearch: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(LocalDate.now().format(TODAY).uppercase(Locale.UK), style = Type.eyebrow, modifier = Modifier.weight(1f))
        // While a location lookup runs, the spinner takes the locate button's place, so a second
        // lookup can't be asked for from here.
        if (locating) {
            CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), color = Ink.brass, strokeWidth = 2.dp)
        } else {
            IconButton(onLocate) { Icon(Icons.Filled.LocationOn, "Use my location", tint = Ink.bone) }
        }
        IconButton(onSearch) { Icon(Icons.Filled.Search, "Search", tint = Ink.bone) }
    }
}

/**
 * The whole block is one click target; the home screen uses it to open the place sheet.
 */
@Composable
fun Hero(forecast: Forecast, units: Units, usingGps: Boolean, accent: Color, onClick: () -> Unit) {
    val c = forecast.current
    val today = forecast.today
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a short name keep its own width, so the GPS icon sits
            // right after it, while a long name is cut with an ellipsis before it pushes the icon
            // off.
            Text(
                forecast.place.name, style = big(34), maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (usingGps) Icon(Icons.Filled.LocationOn, "GPS", Modifier.padding(start = 6.dp).size(18.dp), tint = accent)
        }
        if (forecast.place.region.isNotBlank()) Text(forecast.place.region, style = Type.small)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(units.temp(c.temp), style = big(104))
            Spacer(Modifier.weight(1f))
            // The current conditions pick a day or night icon from isDay; the daily rows below
            // always pass true.
            Image(painterResource(iconFor(c.code, c.isDay)), null, Modifier.size(84.dp))
        }
        Text(labelOf(c.code), style = condensed(24, accent))
        Text("Feels like ${units.temp(c.feels)}", style = Type.bodyText)
        // With no today in the forecast, both figures are passed as NaN.
        Text("H ${units.temp(today?.max ?: Double.NaN)}   L ${units.temp(today?.min ?: Double.NaN)}", style = Type.small)
    }
}

/**
 * The caller's modifier is applied first; clip comes before background so the fill is rounded, and
 * padding comes last so the content sits inside the 1 dp border.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(Ink.ink2.copy(alpha = .78f))
            .border(1.dp, Ink.line, shape).padding(18.dp),
        content = content,
    )
}

@Composable
fun Eyebrow(text: String, color: Color) {
    Text(text.uppercase(Locale.UK), style = Type.eyebrow.copy(color = color))
}

/**
 * Each day's low and high are drawn as a bar within the shared lo..hi range, with the figures on
 * either side.
 */
@Composable
fun DaysPanel(forecast: Forecast, units: Units, accent: Color) {
    val days = forecast.days
    // Every day's bar sits on one scale, from the coldest low to the warmest high.
    val lo = days.map { it.min }.filterNot { it.isNaN() }.minOrNull() ?: 0.0
    // NaNs are dropped before the extremes are taken: mins of 3 and 5 and maxes of 12 and NaN give
    // lo 3 and hi 12; with no usable figures the scale falls back to 0..1.
    val hi = days.map { it.max }.filterNot { it.isNaN() }.maxOrNull() ?: 1.0
    Panel {
        Eyebrow("${days.size} days", accent)
        days.forEachIndexed { i, d ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The first row is labelled Today by position, whatever its date.
                Text(if (i == 0) "Today" else d.date.format(DAY), style = Type.bodyText, modifier = Modifier.width(68.dp))
                Image(painterResource(iconFor(d.code, true)), labelOf(d.code), Modifier.size(26.dp))
                // Chances under 20 percent show as an empty string, so a 15 percent day leaves a
                // blank cell and the fixed 48 dp width keeps the columns lined up.
                Text(
                    if (d.rainProb >= 20) "${d.rainProb}%" else "",
                    style = Type.label.copy(color = Ink.rain), modifier = Modifier.width(48.dp).padding(start = 6.dp),
                )
                // Fixed 36 dp widths on both figures give every bar the same start and end, so the
                // bars compare across days.
                Text(units.temp(d.min), style = Type.small, textAlign = TextAlign.End, modifier = Modifier.width(36.dp))
                RangeBar(d.min, d.max, lo, hi, Modifier.weight(1f).padding(horizontal = 10.dp).height(6.dp))
                Text(units.temp(d.max), style = Type.bodyText, modifier = Modifier.width(36.dp))
            }
        }
    }
}

@Composable
fun WindPanel(forecast: Forecast, units: Units, accent: Color) {
    val c = forecast.current
    Panel {
        Eyebrow("Wind", accent)
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Compass(c.windDir, accent, Modifier.size(120.dp))
            Column(Modifier.padding(start = 20.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(units.wind(c.wind), style = big(48))
                    Text(" ${units.windUnit}", style = Type.label, modifier = Modifier.padding(bottom = 10.dp))
                }
                Text("Gusts ${units.wind(c.gust)} ${units.windUnit}", style = Type.bodyText)
                // cardinal turns the bearing into a compass point, shown next to the raw degrees.
                Text("From the ${cardinal(c.windDir)} · ${c.windDir}°", style = Type.small)
            }
        }
    }
}

@Composable
fun SunAndDetails(forecast: Forecast, accent: Color) {
    val c = forecast.current
    val d = forecast.today
    Panel {
        Eyebrow("Sun & details", accent)
        // With no today, the arc and the sunrise and sunset times are left out, and only the
        // detail rows show.
        if (d != null) {
            SunArc(d, c.time, Modifier.fillMaxWidth().padding(top = 8.dp).height(96.dp))
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                // A missing sunrise or sunset shows as a dash.
                Text("Sunrise ${d.sunrise?.format(HHMM) ?: "–"}", style = Type.small, modifier = Modifier.weight(1f))
                Text("Sunset ${d.sunset?.format(HHMM) ?: "–"}", style = Type.small)
            }
        }
        // Pressure and UV go through whole, so a NaN pressure or a missing day shows a dash;
        // humidity and cloud are whole percentages already.
        listOf(
            "Humidity" to "${c.humidity}%",
            "Pressure" to whole(c.pressure, " hPa"),
            "Cloud" to "${c.cloud}%",
            "UV max" to whole(d?.uvMax ?: Double.NaN, ""),
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                Text(label.uppercase(Locale.UK), style = Type.label, modifier = Modifier.weight(1f))
                Text(value, style = Type.bodyText)
            }
        }
    }
}

@Composable
fun OutThere(forecast: Forecast) {
    val drone = droneCall(forecast)
    val ground = groundCall(forecast)
    // The when has no else, so a new Verdict value fails to compile here until it has a colour.
    val verdictColor = when (drone.verdict) {
        Verdict.GO -> Ink.moss; Verdict.CAUTION -> Ink.brass; Verdict.GROUNDED -> Ink.signal
    }
    Panel {
        Eyebrow("Out there", Ink.brass)
        Text(rainSummary(forecast), style = Type.bodyText, modifier = Modifier.padding(top = 10.dp))
        Row(Modifier.padding(top = 14.dp)) {
            Text("DRONE", style = Type.label, modifier = Modifier.width(76.dp))
            Column {
                Text(drone.verdict.name, style = condensed(18, verdictColor))
                Text(drone.reason, style = Type.small)
                // The best-window line appears only when droneCall found one.
                drone.bestWindow?.let { Text("Best window $it", style = Type.small) }
            }
        }
        Row(Modifier.padding(top = 14.dp)) {
            Text("GROUND", style = Type.label, modifier = Modifier.width(76.dp))
            Column {
                Text(ground.label, style = condensed(18))
                Text(ground.detail, style = Type.small)
            }
        }
    }
}

/**
 * AppTest's first test scrolls to "Open-Meteo", so changing this text means changing that test.
 */
@Composable
fun Footer() {
    Text(
        "Weather data by Open-Meteo.com",
        style = Type.label, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
    )
}
