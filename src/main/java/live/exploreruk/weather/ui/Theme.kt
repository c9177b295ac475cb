/*
 * Maps a forecast to a Mood. A null forecast gets the night look; otherwise the current weather
 * code's Kind picks the colours, and clear or partly cloudy skies are split again into golden, day
 * or night.
 */
package live.exploreruk.weather.ui

import androidx.compose.ui.graphics.Color
import java.time.Duration
import live.exploreruk.weather.data.Forecast
import live.exploreruk.weather.data.Kind
import live.exploreruk.weather.data.kindOf

fun moodOf(f: Forecast?): Mood {
    // No forecast yet: night look.
    if (f == null) return Mood("night", Color(0xFF1C3540), Color(0xFF0F2027), Ink.brass)
    val cur = f.current
    // Within 50 minutes of sunrise or sunset counts as golden hour.
    val goldenBand = f.today?.let { d -> listOfNotNull(d.sunrise, d.sunset) }
        ?.any { Duration.between(it, cur.time).abs().toMinutes() <= 50 } == true
    // As an expression with no else branch, this when must cover every Kind, so a new Kind value
    // needs its own branch here.
    return when (kindOf(cur.code)) {
        Kind.STORM   -> Mood("storm", Color(0xFF5C2A22), Color(0xFF2A1714), Ink.signal)
        Kind.SNOW    -> Mood("snow", Color(0xFF5F7480), Color(0xFF26343B), Color(0xFFD9E6EC))
        Kind.RAIN, Kind.DRIZZLE -> Mood("rain", Color(0xFF1F4A5C), Color(0xFF13262E), Ink.rain)
        Kind.FOG     -> Mood("fog", Color(0xFF4A524D), Color(0xFF1E2624), Color(0xFFBFC6BE))
        // The golden check comes before isDay, so a time near sunrise or sunset reads golden
        // whether it is day or night.
        Kind.CLEAR, Kind.PARTLY -> when {
            goldenBand -> Mood("golden", Color(0xFF7A4526), Color(0xFF2B1D14), Color(0xFFF0A162))
            cur.isDay  -> Mood("day",    Color(0xFF6B5A33), Color(0xFF1F2A22), Ink.brass)
            else       -> Mood("night",  Color(0xFF1C3540), Color(0xFF0F2027), Color(0xFF9CC3D2))
        }
        Kind.CLOUD   -> if (cur.isDay) Mood("cloud", Color(0xFF3F4D45), Color(0xFF18221F), Ink.moss)
                        else Mood("night", Color(0xFF1C3540), Color(0xFF0F2027), Color(0xFF9CC3D2))
    }
}
