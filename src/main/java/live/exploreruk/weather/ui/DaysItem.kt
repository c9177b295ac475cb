/*
 * Draws the daily forecast panel as a lazy list item from the forecast and the chosen units.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import live.exploreruk.weather.data.Forecast

/** The daily forecast panel. */
class DaysItem(private val forecast: Forecast, private val uiState: UiState, private val accent: State<Color>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading accent.value during composition makes this item recompose when the accent
        // changes.
        DaysPanel(forecast, uiState.units, accent.value)
    }
}
