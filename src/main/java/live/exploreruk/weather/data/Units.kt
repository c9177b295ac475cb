/*
 * Formats Celsius and mph values in the chosen units.
 */
package live.exploreruk.weather.data

import kotlin.math.roundToLong

// User unit prefs; NaN values render as a dash.
data class Units(val fahrenheit: Boolean, val kmh: Boolean) {
    fun temp(c: Double): String =
        if (c.isNaN()) "–" else "${(if (fahrenheit) c * 9 / 5 + 32 else c).roundToLong()}°"

    fun wind(mph: Double): String =
        if (mph.isNaN()) "–" else (if (kmh) mph * 1.609344 else mph).roundToLong().toString()

    val windUnit: String get() = if (kmh) "km/h" else "mph"
}
