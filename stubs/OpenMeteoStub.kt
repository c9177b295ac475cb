// A stand-in for Open-Meteo's forecast and geocoding APIs, which can't be reached from this
// machine. It is not Open-Meteo: it answers only what OpenMeteo.forecastUrl and geocodeUrl ask,
// from a plain model of the place, the date and the hour, and from the towns in places.csv.
// The tests and the start command run it on 127.0.0.1 and point the app's "openmeteo.base"
// setting at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object OpenMeteoStub {
    /** Serves on the loopback address; port 0 picks a free one (server.address.port). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/v1/forecast") { answer(it, ::forecast) }
        server.createContext("/v1/search") { answer(it, ::search) }
        server.start()
        return server
    }

    private fun answer(ex: HttpExchange, body: (Map<String, String>) -> String) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (code, text) = try { 200 to body(q) } catch (e: Exception) { 400 to "{\"error\":true,\"reason\":\"${e.message}\"}" }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * Matches a plain name prefix in places.csv and never reads language or format. Open-Meteo's
     * geocoder uses language to choose the translation of the names it returns.
     */
    private fun search(q: Map<String, String>): String {
        val name = q.getValue("name").trim().lowercase()
        val count = q["count"]?.toInt() ?: 10
        val hits = File("stubs/places.csv").readLines().drop(1).map { it.split(',') }
            .filter { it[0].lowercase().startsWith(name) }.take(count)
        if (hits.isEmpty()) return "{\"generationtime_ms\":0.1}"
        return hits.joinToString(",", "{\"results\":[", "]}") { (n, admin1, country, lat, lon) ->
            "{\"name\":\"$n\",\"admin1\":\"$admin1\",\"country\":\"$country\",\"latitude\":$lat,\"longitude\":$lon}"
        }
    }

    /** One hour of the model: every variable that the forecast URL can name. */
    private class Wx(val lat: Double, val lon: Double, val time: LocalDateTime) {
        private val seed = (lat * 7.1 + lon * 3.3)
        private val t = time.toEpochSecond(ZoneOffset.UTC) / 3600.0
        private val doy = time.dayOfYear
        // 1 at midsummer, -1 at midwinter, for the place's hemisphere.
        private val season = cos(2 * PI * (doy - 200) / 365.0) * (if (lat < 0) -1 else 1)
        val sunrise: Double
        val sunset: Double
        init {
            val decl = -23.44 * PI / 180 * cos(2 * PI * (doy + 10) / 365.0)
            val h = acos((-tan(lat * PI / 180) * tan(decl)).coerceIn(-1.0, 1.0)) * 12 / PI
            val noon = 12 - (lon - 15 * offsetHours(lon)) / 15
            sunrise = noon - h
            sunset = noon + h
        }
        private val hour = time.hour + time.minute / 60.0
        val isDay = hour in sunrise..sunset
        // 0 (dry, clear) to 1 (stormy), drifting over the hours and differing by place.
        val wet = (0.5 + 0.32 * sin(t / 17 + seed) + 0.18 * cos(t / 5.3 + 2 * seed)).coerceIn(0.0, 1.0)
        val temp = 30 - 0.4 * abs(lat) + 0.15 * abs(lat) * season + 3.5 * sin(2 * PI * (hour - 9) / 24) - 3 * wet
        val precip = if (wet > 0.62) (wet - 0.62) * 8 else 0.0
        val code = when {
            wet > 0.93 && temp > 5 -> 95
            precip > 0 && temp < 1 -> if (precip > 1.5) 73 else 71
            precip > 2 -> 65
            precip > 0.8 -> 63
            precip > 0.2 -> 61
            precip > 0 -> 51
            wet > 0.55 && !isDay -> 45
            wet > 0.5 -> 3
            wet > 0.35 -> 2
            wet > 0.2 -> 1
            else -> 0
        }
        val prob = (wet * 110 - 15).roundToInt().coerceIn(0, 100)
        val wind = 4 + 9 * (0.5 + 0.5 * sin(t / 11 + seed)) + 8 * wet
        val gust = wind * 1.45 + 2
        val dir = ((seed * 37 + t * 4) % 360 + 360) % 360
        val humidity = 55 + 40 * wet
        val feels = temp - wind * 0.12
        val uv = if (isDay) max(0.0, (1 - wet) * (4 + 3 * season) * sin(PI * (hour - sunrise) / (sunset - sunrise))) else 0.0

        fun value(name: String): Any = when (name) {
            "temperature_2m" -> temp
            "apparent_temperature" -> feels
            "relative_humidity_2m" -> humidity.roundToInt()
            "is_day" -> if (isDay) 1 else 0
            "precipitation" -> precip
            "precipitation_probability" -> prob
            "weather_code" -> code
            "cloud_cover" -> (wet * 130).roundToInt().coerceAtMost(100)
            "pressure_msl" -> 1028 - 32 * wet
            "wind_speed_10m" -> wind
            "wind_gusts_10m" -> gust
            "wind_direction_10m" -> dir.roundToInt()
            "visibility" -> if (code == 45) 600.0 else 30000 - 24000 * wet
            "dew_point_2m" -> temp - (100 - humidity) / 5
            "uv_index" -> uv
            else -> throw IllegalArgumentException("unknown hourly or current variable $name")
        }
    }

    private fun offsetHours(lon: Double) = (lon / 15).roundToInt()

    private fun json(v: Any): String = when (v) {
        is Double -> String.format(Locale.US, "%.1f", v)
        is String -> "\"$v\""
        else -> v.toString()
    }

    /**
     * wind_speed_unit is never read, so winds come back in the model's own figures whatever unit
     * is asked. Open-Meteo converts them, with km/h as its default.
     */
    private fun forecast(q: Map<String, String>): String {
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        val past = q["past_days"]?.toInt() ?: 0
        val days = q["forecast_days"]?.toInt() ?: 7
        // timezone is never read either: times here always use an offset of the longitude over 15,
        // rounded. Open-Meteo gives GMT times unless a timezone is requested.
        val now = LocalDateTime.now(ZoneOffset.ofHours(offsetHours(lon)))
        val first = now.toLocalDate().minusDays(past.toLong())
        val hours = (0 until (past + days) * 24).map { Wx(lat, lon, first.atStartOfDay().plusHours(it.toLong())) }
        fun list(q: String?) = q?.split(',')?.filter { it.isNotBlank() } ?: emptyList()

        val cur = Wx(lat, lon, now.withMinute(now.minute / 15 * 15).withSecond(0).withNano(0))
        val current = list(q["current"]).joinToString("") { ",\"$it\":${json(cur.value(it))}" }
        val hourly = list(q["hourly"]).joinToString("") { v ->
            hours.joinToString(",", ",\"$v\":[", "]") { json(it.value(v)) }
        }
        val daily = list(q["daily"]).joinToString("") { v ->
            (0 until past + days).joinToString(",", ",\"$v\":[", "]") { d -> json(day(v, first.plusDays(d.toLong()), hours.subList(d * 24, d * 24 + 24))) }
        }
        return "{\"latitude\":$lat,\"longitude\":$lon,\"utc_offset_seconds\":${offsetHours(lon) * 3600}" +
            ",\"current\":{\"time\":\"${cur.time}\"$current}" +
            ",\"hourly\":{\"time\":[${hours.joinToString(",") { "\"${it.time}\"" }}]$hourly}" +
            ",\"daily\":{\"time\":[${(0 until past + days).joinToString(",") { "\"${first.plusDays(it.toLong())}\"" }}]$daily}}"
    }

    private fun day(name: String, date: LocalDate, h: List<Wx>): Any {
        fun at(x: Double) = date.atStartOfDay().plusMinutes((x.coerceIn(0.0, 23.99) * 60).toLong()).toString()
        return when (name) {
            "weather_code" -> h.maxOf { it.code }
            "temperature_2m_max" -> h.maxOf { it.temp }
            "temperature_2m_min" -> h.minOf { it.temp }
            "precipitation_probability_max" -> h.maxOf { it.prob }
            "precipitation_sum" -> h.sumOf { it.precip }
            "sunrise" -> at(h[0].sunrise)
            "sunset" -> at(h[0].sunset)
            "uv_index_max" -> h.maxOf { it.uv }
            "wind_gusts_10m_max" -> h.maxOf { it.gust }
            else -> throw IllegalArgumentException("unknown daily variable $name")
        }
    }
}
