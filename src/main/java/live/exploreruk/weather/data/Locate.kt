/*
 * Gets a device location through the platform LocationManager and turns it into a named Place.
 * current returns a last-known fix under 30 minutes old if one exists. Otherwise it asks one
 * provider for a single update, waiting up to 12 seconds, and falls back to the older cached fix.
 * name is then given that Location and reverse-geocodes it on the IO dispatcher. Any geocoding
 * failure leaves a generic name with the coordinates intact.
 */
package live.exploreruk.weather.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** GPS fix + reverse-geocode, with no Google Play Services dependency. */
object Locate {
    /**
     * Either coarse or fine permission is enough for a fix.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Returns a recent-enough fix, preferring cached, else a single quick request. Null if denied/off/no fix. */
    @SuppressLint("MissingPermission")
    suspend fun current(ctx: Context): Location? {
        if (!hasPermission(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        if (providers.isEmpty()) return null

        // Takes the newest last-known fix across all enabled providers; a provider that throws is
        // treated as having none.
        val cached = providers.mapNotNull {
            try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
        }.maxByOrNull { it.time }

        // A cached fix younger than 30 minutes skips the live request entirely.
        if (cached != null && System.currentTimeMillis() - cached.time < 30 * 60_000L) return cached

        // The network provider is chosen over GPS when both are enabled, and any other enabled
        // provider is used only if neither is.
        val provider = when {
            LocationManager.NETWORK_PROVIDER in providers -> LocationManager.NETWORK_PROVIDER
            LocationManager.GPS_PROVIDER in providers -> LocationManager.GPS_PROVIDER
            else -> providers.first()
        }
        // On timeout this yields null and cancels the inner wait, which fires invokeOnCancellation
        // to unregister the listener.
        val fresh = withTimeoutOrNull(12_000) {
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // Unregistering on the first callback makes the request single-shot; the
                        // isActive guard stops a resume after cancellation or timeout.
                        lm.removeUpdates(this)
                        if (cont.isActive) cont.resume(loc)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(p: String?, s: Int, e: android.os.Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                try {
                    // A zero interval and distance ask for the first available update, delivered
                    // on the main thread's looper.
                    lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
                } catch (_: Exception) {
                    // A failed registration ends the wait at once with null, instead of waiting
                    // for the timeout.
                    if (cont.isActive) cont.resume(null)
                }
                cont.invokeOnCancellation { lm.removeUpdates(listener) }
            }
        }
        // A stale cached fix is still preferred to nothing; null only when both are absent.
        return fresh ?: cached
    }

    /** Reverse-geocode to a short name. Never throws; falls back to "My location". */
    suspend fun name(ctx: Context, loc: Location): Place = withContext(Dispatchers.IO) {
        var name = "My location"
        var country = ""
        try {
            if (Geocoder.isPresent()) {
                @Suppress("DEPRECATION")
                val addr = Geocoder(ctx, Locale.UK).getFromLocation(loc.latitude, loc.longitude, 1)
                    ?.firstOrNull()
                if (addr != null) {
                    // Falls back from town to sub-region to region, keeping the default if all are
                    // null.
                    name = addr.locality ?: addr.subAdminArea ?: addr.adminArea ?: name
                    // distinct drops the region when it repeats the country name; with neither
                    // present, country stays empty.
                    country = listOfNotNull(addr.adminArea, addr.countryName).distinct().joinToString(", ")
                }
            }
        } catch (_: Exception) { /* No geocoder or offline - coordinates are still valid. */ }
        Place(name, country, loc.latitude, loc.longitude)
    }
}
