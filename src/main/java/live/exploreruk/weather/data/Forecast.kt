/*
 * Bundles one place's current, hourly and daily forecast data.
 */
package live.exploreruk.weather.data

data class Forecast(
    val place: Place,
    val fetchedAt: Long,
    val current: Current,
    val hours: List<Hour>,
    val days: List<Day>,
    val rainLast24: Double,
) {
    /**
     * Both getters give null on an empty list, else its first entry.
     */
    val today: Day? get() = days.firstOrNull()
    val now: Hour? get() = hours.firstOrNull()
}
