package live.exploreruk.weather.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.exploreruk.weather.data.Api
import live.exploreruk.weather.data.Locate
import live.exploreruk.weather.data.Place
import live.exploreruk.weather.data.Store
import live.exploreruk.weather.widget.WeatherWidget

class WeatherViewModel(app: Application) : AndroidViewModel(app) {

    private val store = Store(app)
    private var searchJob: Job? = null

    var state by mutableStateOf(
        UiState(
            forecast = store.loadForecast(),   // cached → instant paint
            recents = store.recents,
            units = store.units,
            usingGps = store.useGps,
        )
    )
        private set

    /** Open the start screen: refresh once for whichever place is active. */
    fun start() {
        // Falls back to the saved place when GPS is preferred but permission is no longer granted.
        if (store.useGps && Locate.hasPermission(getApplication())) useMyLocation()
        else refresh()
    }

    /** Refresh the current place (or one supplied directly, used while locating). */
    fun refresh(place: Place = store.place) {
        // Any call while a refresh is in flight is dropped, so at most one fetch runs at a time; a
        // place saved meanwhile is fetched once it ends.
        if (state.loading) return
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val data = Api.refresh(store, place)
                // New data was fetched, so refresh the widget too.
                WeatherWidget.refreshAll(getApplication())
                // Copies the current state, so query or results changes made during the fetch are
                // kept.
                state = state.copy(forecast = data, loading = false)
            } catch (e: Exception) {
                // Keep the last good numbers visible — it's still useful, just stale.
                state = state.copy(
                    loading = false,
                    error = if (state.forecast == null)
                        "Couldn't reach the forecast. Check your connection."
                    else "Offline — showing the last forecast."
                )
            }
            if (place != store.place) refresh()
        }
    }

    fun useMyLocation() {
        state = state.copy(locating = true, error = null)
        viewModelScope.launch {
            val here = Locate.current(getApplication())
            if (here == null) {
                state = state.copy(
                    locating = false,
                    error = "Couldn't get your location. Search a place instead."
                )
                // Still paint cached/last-used data so the screen isn't empty.
                if (state.forecast == null) refresh()
                return@launch
            }
            val resolved = Locate.name(getApplication(), here)
            // Saved before fetching so later start() and default refresh() calls use the resolved
            // place.
            store.useGps = true
            store.place = resolved
            state = state.copy(locating = false, usingGps = true)
            refresh(resolved)
        }
    }

    /** User picked a search result or recent. */
    fun choose(place: Place) {
        store.useGps = false
        store.place = place
        // Most-recent-first, de-duplicated.
        store.recents = listOf(place) + store.recents
            .filterNot { it.name == place.name && it.region == place.region }
        state = state.copy(
            usingGps = false, query = "", results = emptyList(), recents = store.recents
        )
        refresh(place)
    }

    /** Search box input — debounced. */
    fun onQuery(q: String) {
        state = state.copy(query = q)
        // Cancelling the pending job during its delay means superseded keystrokes never reach the
        // network, and stale results can't overwrite newer ones.
        searchJob?.cancel()
        // Under two non-blank characters, clear results and skip the search.
        if (q.trim().length < 2) {
            state = state.copy(results = emptyList(), searching = false)
            return
        }
        searchJob = viewModelScope.launch {
            delay(300)                             // debounce: one call per pause
            // Set only after the debounce, so typing alone never shows the spinner.
            state = state.copy(searching = true)
            state = try {
                state.copy(results = Api.search(q), searching = false)
            } catch (e: Exception) {
                state.copy(results = emptyList(), searching = false)
            }
        }
    }

    fun setFahrenheit(on: Boolean) {
        store.fahrenheit = on
        state = state.copy(units = store.units)
        // No fetch needed; refresh the widget so it shows the new units right away.
        viewModelScope.launch { WeatherWidget.refreshAll(getApplication()) }
    }
    fun setKmh(on: Boolean) {
        store.kmh = on
        state = state.copy(units = store.units)
        viewModelScope.launch { WeatherWidget.refreshAll(getApplication()) }
    }
    fun clearError() { state = state.copy(error = null) }
}
