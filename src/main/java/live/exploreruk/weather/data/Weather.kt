/*
 * Turns Open-Meteo forecast and geocoding JSON into Current, Hour, Day, Forecast and Place values,
 * and maps numeric weather codes onto a broad Kind, a display label and a wet-or-dry flag. The
 * private JSONArray and JSONObject helpers read by index or key and turn absent or null numbers
 * into NaN or a fallback, and unparseable times into null, so rows are built without null checks.
 * parseForecast reads the current block first because its time decides where the hourly window,
 * the 24-hour precipitation total and the daily list begin. A missing required object or array
 * makes org.json throw.
 */
package live.exploreruk.weather.data

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * An index past the end or a JSON null gives NaN instead of throwing, and a non-numeric value also
 * falls back to NaN.
 */
private fun JSONArray.doubleAt(i: Int): Double =
    if (i < length() && !isNull(i)) optDouble(i, Double.NaN) else Double.NaN

/**
 * The value is rounded, not truncated, so 2.6 becomes 3. A missing entry gives the fallback, which
 * defaults to -1.
 */
private fun JSONArray.intAt(i: Int, fallback: Int = -1): Int =
    if (i < length() && !isNull(i)) optDouble(i, fallback.toDouble()).roundToInt() else fallback

private fun JSONArray.stringAt(i: Int): String? =
    if (i < length() && !isNull(i)) optString(i, null) else null

/**
 * A null from stringAt makes parse throw, and runCatching turns that, like any malformed text,
 * into null.
 */
private fun JSONArray.timeAt(i: Int): LocalDateTime? =
    runCatching { LocalDateTime.parse(stringAt(i)) }.getOrNull()

private fun JSONObject.num(key: String): Double =
    if (has(key) && !isNull(key)) optDouble(key, Double.NaN) else Double.NaN

/**
 * Absent or null keys give the fallback, 0 unless stated, and present values are rounded to the
 * nearest whole number.
 */
private fun JSONObject.int(key: String, fallback: Int = 0): Int =
    if (has(key) && !isNull(key)) optDouble(key, fallback.toDouble()).roundToInt() else fallback

/** Map a weather code onto its broad [Kind]. */
fun kindOf(code: Int): Kind = when (code) {
    0, 1 -> Kind.CLEAR
    2 -> Kind.PARTLY
    3 -> Kind.CLOUD
    45, 48 -> Kind.FOG
    51, 53, 55, 56, 57 -> Kind.DRIZZLE
    61, 63, 65, 66, 67, 80, 81, 82 -> Kind.RAIN
    71, 73, 75, 77, 85, 86 -> Kind.SNOW
    // Codes not listed here fall through to CLOUD, which agrees with labelOf's "Cloudy" fallback.
    95, 96, 99 -> Kind.STORM
    else -> Kind.CLOUD
}

/**
 * Several codes share one label, for example 56 and 57 are both "Freezing drizzle". Unknown codes
 * read "Cloudy".
 */
fun labelOf(code: Int): String = when (code) {
    0 -> "Clear"
    1 -> "Mostly clear"
    2 -> "Partly cloudy"
    3 -> "Overcast"
    45 -> "Fog"
    48 -> "Freezing fog"
    51 -> "Light drizzle"
    53 -> "Drizzle"
    55 -> "Heavy drizzle"
    56, 57 -> "Freezing drizzle"
    61 -> "Light rain"
    63 -> "Rain"
    65 -> "Heavy rain"
    66, 67 -> "Freezing rain"
    71 -> "Light snow"
    73 -> "Snow"
    75 -> "Heavy snow"
    77 -> "Snow grains"
    80 -> "Light showers"
    81 -> "Showers"
    82 -> "Heavy showers"
    85, 86 -> "Snow showers"
    95 -> "Thunderstorm"
    96, 99 -> "Thunder & hail"
    else -> "Cloudy"
}

/** Will it reach you as rain/snow/storms rather than just cloud/sun? */
fun isWet(code: Int): Boolean = when (kindOf(code)) {
    // The answer comes from kindOf, so 45 (FOG) gives false and 77 (snow grains, SNOW) gives true.
    Kind.RAIN, Kind.DRIZZLE, Kind.STORM, Kind.SNOW -> true
    else -> false
}

/**
 * Parse Open-Meteo's forecast response.
 *
 * `hours` holds up to 48 hours starting at the current hour, and `daily` up to
 * 14 days starting today. Absent or null numeric values become NaN.
 */
fun parseForecast(json: String, place: Place, fetchedAt: Long): Forecast {
    val root = JSONObject(json)

    val cur = root.getJSONObject("current")
    // An unparseable time falls back to the local clock. is_day defaults to 1, so a missing flag
    // counts as daytime.
    val current = Current(
        time = cur.getString("time").let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
            ?: LocalDateTime.now(),
        temp = cur.num("temperature_2m"),
        feels = cur.num("apparent_temperature"),
        humidity = cur.int("relative_humidity_2m"),
        isDay = cur.int("is_day", 1) == 1,
        code = cur.int("weather_code"),
        cloud = cur.int("cloud_cover"),
        pressure = cur.num("pressure_msl"),
        wind = cur.num("wind_speed_10m"),
        windDir = cur.int("wind_direction_10m"),
        gust = cur.num("wind_gusts_10m"),
        precip = cur.num("precipitation"),
    )

    val h = root.getJSONObject("hourly")
    val hTime = h.getJSONArray("time")
    val hTemp = h.getJSONArray("temperature_2m")
    val hFeel = h.getJSONArray("apparent_temperature")
    val hPop = h.getJSONArray("precipitation_probability")
    val hPrecip = h.getJSONArray("precipitation")
    val hCode = h.getJSONArray("weather_code")
    val hWind = h.getJSONArray("wind_speed_10m")
    val hGust = h.getJSONArray("wind_gusts_10m")
    val hDir = h.getJSONArray("wind_direction_10m")
    val hIsDay = h.getJSONArray("is_day")
    val hVis = h.getJSONArray("visibility")
    val hDew = h.getJSONArray("dew_point_2m")
    val hUv = h.getJSONArray("uv_index")

    // Start at the current hour so already-elapsed hours never lead the strip;
    // falls back to the first row when no hour qualifies.
    val windowStart = current.time.withMinute(0).withSecond(0).withNano(0)
    // If the current time is 14:35, windowStart is 14:00 and start is the first row stamped 14:00
    // or later. Rows whose time cannot be parsed never match.
    val start = (0 until hTime.length()).firstOrNull { i ->
        hTime.timeAt(i)?.let { !it.isBefore(windowStart) } ?: false
    } ?: 0

    // Precipitation summed over the 24 hours before the current hour.
    var last24h = 0.0
    // This covers fewer than 24 hours when start is below 24: a start of 10 sums rows 0 to 9, and
    // a start of 0 leaves the total at 0. NaN entries are skipped.
    for (i in (start - 24).coerceAtLeast(0) until start) {
        val p = hPrecip.doubleAt(i)
        if (!p.isNaN()) last24h += p
    }

    // At most 48 rows are read, and rows with unparseable times are dropped, so fewer can come
    // back. Precipitation NaN becomes 0, while other NaN values are kept.
    val hours = (start until minOf(hTime.length(), start + 48)).mapNotNull { i ->
        val time = hTime.timeAt(i) ?: return@mapNotNull null
        Hour(
            time = time,
            temp = hTemp.doubleAt(i),
            feels = hFeel.doubleAt(i),
            code = hCode.intAt(i, 0),
            rainProb = hPop.intAt(i),
            precip = hPrecip.doubleAt(i).let { if (it.isNaN()) 0.0 else it },
            wind = hWind.doubleAt(i),
            gust = hGust.doubleAt(i),
            windDir = hDir.intAt(i, 0),
            isDay = hIsDay.intAt(i, 1) == 1,
            visibility = hVis.doubleAt(i),
            dewPoint = hDew.doubleAt(i),
            uv = hUv.doubleAt(i),
        )
    }

    val d = root.getJSONObject("daily")
    val dTime = d.getJSONArray("time")
    val dCode = d.getJSONArray("weather_code")
    val dMax = d.getJSONArray("temperature_2m_max")
    val dMin = d.getJSONArray("temperature_2m_min")
    val dPop = d.getJSONArray("precipitation_probability_max")
    val dSum = d.getJSONArray("precipitation_sum")
    val dRise = d.getJSONArray("sunrise")
    val dSet = d.getJSONArray("sunset")
    val dUv = d.getJSONArray("uv_index_max")
    val dGust = d.getJSONArray("wind_gusts_10m_max")

    // Drop rows dated before today and unparseable dates; keep at most 14 days.
    val today = current.time.toLocalDate()
    // take(14) runs after past and unparseable dates are dropped, so those rows never use up any
    // of the 14 places.
    val daily = (0 until dTime.length()).mapNotNull { i ->
        val date = runCatching { LocalDate.parse(dTime.getString(i)) }.getOrNull()
            ?: return@mapNotNull null
        if (date.isBefore(today)) return@mapNotNull null
        Day(
            date = date,
            code = dCode.intAt(i, 0),
            max = dMax.doubleAt(i),
            min = dMin.doubleAt(i),
            rainProb = dPop.intAt(i),
            precipSum = dSum.doubleAt(i).let { if (it.isNaN()) 0.0 else it },
            sunrise = dRise.timeAt(i),
            sunset = dSet.timeAt(i),
            uvMax = dUv.doubleAt(i),
            gustMax = dGust.doubleAt(i),
        )
    }.take(14)

    // This ensures a returned Forecast always has at least one hour and one day.
    if (hours.isEmpty() || daily.isEmpty()) throw IllegalStateException("Forecast came back empty")
    return Forecast(place, fetchedAt, current, hours, daily, last24h)
}

/**
 * Parse Open-Meteo's geocoding response into place suggestions. The subtitle
 * joins the non-blank, distinct `admin1` (region) and `country` values; a
 * missing `results` array yields an empty list.
 */
fun parsePlaces(json: String): List<Place> {
    val arr = JSONObject(json).optJSONArray("results") ?: return emptyList()
    // getString and getDouble throw when name, latitude or longitude is missing, which fails the
    // whole parse.
    return (0 until arr.length()).mapNotNull { i ->
        val item = arr.getJSONObject(i)
        // admin1 "Ontario" with country "Canada" gives "Ontario, Canada". Equal values appear
        // once, and if both are blank the result is an empty string.
        val sub = listOf(item.optString("admin1", ""), item.optString("country", ""))
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(", ")
        Place(
            name = item.getString("name"),
            region = sub,
            lat = item.getDouble("latitude"),
            lon = item.getDouble("longitude"),
        )
    }
}
