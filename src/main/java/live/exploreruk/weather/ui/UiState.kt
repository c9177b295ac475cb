/*
 * An immutable snapshot of the screen holding the forecast, progress flags, error text, search
 * query, results and recents, units, and GPS use. By default it starts empty, with usingGps set to
 * true.
 */
package live.exploreruk.weather.ui

import live.exploreruk.weather.data.Forecast
import live.exploreruk.weather.data.Place
import live.exploreruk.weather.data.Units

data class UiState(
    val forecast: Forecast? = null,
    val loading: Boolean = false,
    val locating: Boolean = false,
    val error: String? = null,
    val query: String = "",
    val results: List<Place> = emptyList(),
    val searching: Boolean = false,
    val recents: List<Place> = emptyList(),
    val units: Units = Units(false, false),
    val usingGps: Boolean = true,
)
