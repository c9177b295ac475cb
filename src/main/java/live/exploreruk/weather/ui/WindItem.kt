/*
 * Draws the wind panel in a lazy list from the forecast, the chosen units and the accent.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import live.exploreruk.weather.data.Forecast

/** The wind panel. */
class WindItem(private val forecast: Forecast, private val uiState: UiState, private val accent: State<Color>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Units are read from uiState when this item composes.
        WindPanel(forecast, uiState.units, accent.value)
    }
}
