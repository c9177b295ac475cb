/*
 * Feeds parseForecast and parsePlaces hand-written Open-Meteo JSON and checks the URL builders.
 * payload lays hourly rows out from 00:00 on 1 June, so row i is i hours later. By default each
 * value equals its row index, which shows from a value which row the parser kept. The variable
 * lists double as the names the URL test requires.
 */
package live.exploreruk.weather.data

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherTest {
    private val hourly = listOf(
        "temperature_2m", "apparent_temperature", "precipitation_probability", "precipitation", "weather_code",
        "wind_speed_10m", "wind_gusts_10m", "wind_direction_10m", "is_day", "visibility", "dew_point_2m", "uv_index",
    )
    private val daily = listOf(
        "weather_code", "temperature_2m_max", "temperature_2m_min", "precipitation_probability_max",
        "precipitation_sum", "sunrise", "sunset", "uv_index_max", "wind_gusts_10m_max",
    )

    /**
     * Raw sunrise and sunset arrays replace the index values: sunrise holds a null, a real time
     * and an unparseable "x", and sunset is known only for the first day.
     */
    private val times = mapOf("sunrise" to "[null,\"2026-06-02T04:39\",\"x\"]", "sunset" to "[\"2026-06-01T21:30\",null,null]")

    /** A payload of [n] hours from 00:00 on 1 June and three days from 1 June, each value the row's index (or as [value] says). */
    private fun payload(n: Int = 72, now: String = "2026-06-02T10:30", value: (String, Int) -> Any? = { _, i -> i }): String {
        val hours = (0 until n).map { "\"${LocalDateTime.of(2026, 6, 1, 0, 0).plusHours(it.toLong())}\"" }
        fun arr(k: String, rows: Int) = (0 until rows).joinToString(",", "[", "]") { i -> value(k, i)?.toString() ?: "null" }
        return """{"current":{"time":"$now","temperature_2m":11.4,"apparent_temperature":9.9,"relative_humidity_2m":81,
            "is_day":1,"precipitation":0.3,"weather_code":61,"cloud_cover":90,"pressure_msl":1004.2,
            "wind_speed_10m":12.5,"wind_direction_10m":250,"wind_gusts_10m":27.1},
            "hourly":{"time":${hours.joinToString(",", "[", "]")},${hourly.joinToString(",") { "\"$it\":${arr(it, n)}" }}},
            "daily":{"time":["2026-06-01","2026-06-02","2026-06-03"],
            ${daily.joinToString(",") { k -> "\"$k\":" + times[k].orEmpty().ifEmpty { arr(k, 3) } }}}}"""
    }

    @Test fun forecastStartsAtTheCurrentHourAndNamesEveryField() {
        // is_day is forced to 1, so the expected hour reads as daytime.
        val f = parseForecast(payload { k, i -> if (k == "is_day") 1 else i }, Store.DEFAULT_PLACE, 7L)
        assertEquals(Current(LocalDateTime.of(2026, 6, 2, 10, 30), 11.4, 9.9, 81, true, 61, 90, 1004.2, 12.5, 250, 27.1, 0.3), f.current)
        // Row 34 is 10:00 on the 2nd; the 24 rows before it (10..33) make the last day's rain.
        assertEquals(Hour(LocalDateTime.of(2026, 6, 2, 10, 0), 34.0, 34.0, 34, 34, 34.0, 34.0, 34.0, 34, true, 34.0, 34.0, 34.0), f.hours.first())
        assertEquals((10..33).sum().toDouble(), f.rainLast24, 1e-9)
        assertEquals(38, f.hours.size)
        // Yesterday is dropped; a null sunset stays null.
        assertEquals(Day(LocalDate.of(2026, 6, 2), 1, 1.0, 1.0, 1, 1.0, LocalDateTime.of(2026, 6, 2, 4, 39), null, 1.0, 1.0), f.today)
        assertEquals(2, f.days.size)
        // With 120 rows, 86 remain after now, but only 48 are kept.
        assertEquals(48, parseForecast(payload(n = 120), Store.DEFAULT_PLACE, 0).hours.size)
    }

    @Test fun missingValuesBecomeNaNOrTheirFallbacks() {
        // Row 34, the current hour, has every value but temperature null and the rest set to 1.
        // now is that row, so each missing field shows its fallback: NaN for visibility, UV and
        // wind, 0.0 for rainfall, -1 for rain chance, and 0 or true otherwise.
        val h = parseForecast(payload { k, i -> if (i == 34 && k != "temperature_2m") null else 1 }, Store.DEFAULT_PLACE, 0).now!!
        assertTrue(h.visibility.isNaN() && h.uv.isNaN() && h.wind.isNaN())
        assertEquals(listOf(0.0, -1, 0, 0, true), listOf(h.precip, h.rainProb, h.code, h.windDir, h.isDay))
    }

    /**
     * With no hourly rows at all, parseForecast throws IllegalStateException.
     */
    @Test(expected = IllegalStateException::class)
    fun aForecastWithNoHoursFails() {
        parseForecast(payload(n = 0), Store.DEFAULT_PLACE, 0)
    }

    @Test fun placesJoinTheirRegionAndCountry() {
        // Singapore's region and country are equal and appear once. Nowhere has a blank region and
        // no country, which leaves an empty string.
        val json = """{"results":[
            {"name":"Keighley","admin1":"England","country":"United Kingdom","latitude":53.87,"longitude":-1.91},
            {"name":"Singapore","admin1":"Singapore","country":"Singapore","latitude":1.29,"longitude":103.85},
            {"name":"Nowhere","admin1":" ","latitude":1.0,"longitude":2.0}]}"""
        assertEquals(
            listOf(Place("Keighley", "England, United Kingdom", 53.87, -1.91), Place("Singapore", "Singapore", 1.29, 103.85), Place("Nowhere", "", 1.0, 2.0)),
            parsePlaces(json),
        )
        // A reply with no results key, as for a search with no match, gives an empty list.
        assertEquals(emptyList<Place>(), parsePlaces("""{"generationtime_ms":0.2}"""))
    }

    @Test fun codesMapToKindsLabelsAndWetness() {
        // 4 gets the fallback: CLOUD, "Cloudy", and not wet.
        val codes = listOf(0, 2, 3, 48, 57, 82, 86, 99, 4)
        assertEquals(
            listOf(Kind.CLEAR, Kind.PARTLY, Kind.CLOUD, Kind.FOG, Kind.DRIZZLE, Kind.RAIN, Kind.SNOW, Kind.STORM, Kind.CLOUD),
            codes.map(::kindOf),
        )
        assertEquals(
            listOf("Clear", "Partly cloudy", "Overcast", "Freezing fog", "Freezing drizzle", "Heavy showers", "Snow showers", "Thunder & hail", "Cloudy"),
            codes.map(::labelOf),
        )
        assertEquals(listOf(false, false, false, false, true, true, true, true, false), codes.map(::isWet))
    }

    @Test fun urlsAskForWhatTheParserReadsWithDotDecimals() {
        // German writes decimals with a comma, yet the URL must still use dots, rounded to four
        // places (53.86789 becomes 53.8679). The default locale stays changed for later tests in
        // the JVM.
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        val url = OpenMeteo.forecastUrl(53.86789, -1.90641)
        assertTrue(url, url.startsWith("https://api.open-meteo.com/v1/forecast?latitude=53.8679&longitude=-1.9064&"))
        (hourly + daily + listOf("forecast_days=14", "past_days=1", "wind_speed_unit=mph")).forEach { assertTrue(it, it in url) }
        // Form encoding turns the space into + and ! into %21.
        assertEquals("https://geocoding-api.open-meteo.com/v1/search?name=St+Ives%21&count=8&language=en&format=json", OpenMeteo.geocodeUrl("St Ives!"))
    }
}
