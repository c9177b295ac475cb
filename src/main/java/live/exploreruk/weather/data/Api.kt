package live.exploreruk.weather.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Open-Meteo over the JDK's HttpURLConnection, off the main thread. Any failure throws. */
object Api {
    /** A JVM system property; when set, both calls go to this base address instead of Open-Meteo's hosts. */
    const val BASE = "openmeteo.base"

    /** Fetches and parses the place's forecast, then keeps the raw payload for the next start and the widget. */
    suspend fun refresh(store: Store, place: Place): Forecast = withContext(Dispatchers.IO) {
        val raw = get(OpenMeteo.forecastUrl(place.lat, place.lon))
        val at = System.currentTimeMillis()
        // Parsed before saving, so a payload that doesn't parse never replaces the last good one.
        parseForecast(raw, place, at).also { store.saveForecast(raw, place, at) }
    }

    suspend fun search(q: String): List<Place> = withContext(Dispatchers.IO) {
        parsePlaces(get(OpenMeteo.geocodeUrl(q)))
    }

    private fun get(url: String): String {
        val base = System.getProperty(BASE)
        // Keeps the path and query, swapping only the scheme and host.
        val target = if (base == null) url else base.trimEnd('/') + url.substring(url.indexOf('/', url.indexOf("://") + 3))
        val c = URL(target).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode} from $target")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
