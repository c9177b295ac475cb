/*
 * Settings and the last forecast are kept as SharedPreferences values, with each Place serialized
 * to JSON through placeJson and read back through placeFrom. Getters fall back to fixed defaults
 * when a key is missing or unreadable. saveForecast stores the raw payload with its place and
 * time. loadForecast hands these to parseForecast and returns null if any piece is missing or
 * parsing throws. changes() lets observers re-read state when units or the payload change.
 */
package live.exploreruk.weather.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

// Persisted settings and the last forecast, in one SharedPreferences file.
class Store(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("weather", Context.MODE_PRIVATE)

    /**
     * Reads fall back to DEFAULT_PLACE when nothing is stored or the stored JSON fails to parse.
     */
    var place: Place
        get() = placeFrom(prefs.getString(K_PLACE, null)) ?: DEFAULT_PLACE
        set(value) = prefs.edit { putString(K_PLACE, placeJson(value).toString()) }

    /**
     * True once any value exists under the key, even one that fails to parse and makes place
     * return the default.
     */
    val hasChosenPlace: Boolean get() = prefs.contains(K_PLACE)

    // Use device location.
    var useGps: Boolean
        get() = prefs.getBoolean(K_GPS, true)
        set(value) = prefs.edit { putBoolean(K_GPS, value) }

    var fahrenheit: Boolean
        get() = prefs.getBoolean(K_F, false)
        set(value) = prefs.edit { putBoolean(K_F, value) }

    var kmh: Boolean
        get() = prefs.getBoolean(K_KMH, false)
        set(value) = prefs.edit { putBoolean(K_KMH, value) }

    /**
     * Built anew on each read, so it reflects the current flags.
     */
    val units: Units get() = Units(fahrenheit, kmh)

    var recents: List<Place>
        get() {
            val s = prefs.getString(K_RECENT, null) ?: return emptyList()
            return try {
                val a = JSONArray(s)
                (0 until a.length()).mapNotNull { placeFrom(a.getJSONObject(it).toString()) }
            } catch (e: Exception) { emptyList() }
        }
        set(value) {
            val a = JSONArray()
            // Only the first six are kept, so passing eight places stores places one to six.
            value.take(6).forEach { a.put(placeJson(it)) }
            prefs.edit { putString(K_RECENT, a.toString()) }
        }

    // Raw payload plus the place it's for.
    fun saveForecast(raw: String, place: Place, at: Long) = prefs.edit {
        // All three keys are written in one edit, and the write to K_RAW is what wakes changes().
        putString(K_RAW, raw)
        putString(K_RAW_PLACE, placeJson(place).toString())
        putLong(K_RAW_AT, at)
    }

    fun loadForecast(): Forecast? {
        val raw = prefs.getString(K_RAW, null) ?: return null
        val place = placeFrom(prefs.getString(K_RAW_PLACE, null)) ?: return null
        // A missing timestamp reads as 0.
        return try { parseForecast(raw, place, prefs.getLong(K_RAW_AT, 0)) } catch (e: Exception) { null }
    }

    // Emits a counter now and again whenever the units or the saved forecast change.
    fun changes(): Flow<Long> = callbackFlow {
        var seq = 0L
        // The immediate 0 lets a collector load state before any change happens.
        trySend(seq++)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == K_F || key == K_KMH || key == K_RAW) trySend(seq++)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener stays registered until the collector cancels.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        val DEFAULT_PLACE = Place("Keighley", "England, United Kingdom", 53.8679, -1.9064)
        private const val K_PLACE = "place"
        private const val K_GPS = "gps"
        private const val K_F = "fahrenheit"
        private const val K_KMH = "kmh"
        private const val K_RECENT = "recents"
        private const val K_RAW = "raw"
        private const val K_RAW_PLACE = "raw_place"
        private const val K_RAW_AT = "raw_at"

        private fun placeJson(p: Place) = JSONObject()
            .put("name", p.name).put("region", p.region).put("lat", p.lat).put("lon", p.lon)

        private fun placeFrom(s: String?): Place? {
            if (s == null) return null
            return try {
                val o = JSONObject(s)
                // Region is optional and defaults to empty, while a missing name, lat or lon
                // throws and yields null.
                Place(o.getString("name"), o.optString("region", ""), o.getDouble("lat"), o.getDouble("lon"))
            } catch (e: Exception) { null }
        }
    }
}
