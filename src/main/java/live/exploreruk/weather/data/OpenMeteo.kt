/*
 * Builds request URLs for the Open-Meteo forecast and place-search endpoints. No API key is
 * needed. forecastUrl asks for current, hourly and daily fields in one request, and geocodeUrl
 * encodes a free-text place query.
 */
package live.exploreruk.weather.data

import java.net.URLEncoder
import java.util.Locale

/** Keyless. */
object OpenMeteo {
    const val FORECAST = "https://api.open-meteo.com/v1/forecast"
    const val GEOCODE = "https://geocoding-api.open-meteo.com/v1/search"

    fun forecastUrl(lat: Double, lon: Double): String {
        // Locale.US forces a dot decimal separator, so the query stays valid on comma-decimal
        // devices; four decimals are kept.
        val la = "%.4f".format(Locale.US, lat)
        val lo = "%.4f".format(Locale.US, lon)
        return buildString {
            append(FORECAST).append("?latitude=").append(la).append("&longitude=").append(lo)
            append("&current=temperature_2m,apparent_temperature,relative_humidity_2m,is_day,")
            append("precipitation,weather_code,cloud_cover,pressure_msl,")
            append("wind_speed_10m,wind_direction_10m,wind_gusts_10m")
            append("&hourly=temperature_2m,apparent_temperature,precipitation_probability,precipitation,")
            append("weather_code,wind_speed_10m,wind_gusts_10m,wind_direction_10m,is_day,visibility,")
            append("dew_point_2m,uv_index")
            append("&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,")
            append("precipitation_sum,sunrise,sunset,uv_index_max,wind_gusts_10m_max")
            // timezone=auto returns times in the location's local zone, and past_days=1 adds the
            // previous day before the 14 forecast days.
            append("&timezone=auto&forecast_days=14&past_days=1")
            // Wind speeds come back in mph, the unit the drone thresholds and the "Gusts … mph"
            // text assume.
            append("&wind_speed_unit=mph")
        }
    }

    /**
     * The query is UTF-8 form-encoded, so spaces become "+", and at most 8 matches are requested.
     */
    fun geocodeUrl(query: String): String =
        GEOCODE + "?name=" + URLEncoder.encode(query, "UTF-8") +
            "&count=8&language=en&format=json"
}
