/*
 * Draws the next-24-hours panel in a lazy list: an accent-coloured eyebrow label, a 12 dp gap,
 * then the hourly chart over forecast.hours.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import live.exploreruk.weather.data.Forecast

/** The next-24-hours panel. */
class HourlyItem(private val forecast: Forecast, private val uiState: UiState, private val accent: State<Color>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel {
            Eyebrow("Next 24 hours", accent.value)
            Spacer(Modifier.height(12.dp))
            // The chart gets the same accent value as the label, so both follow accent changes
            // together.
            HourlyChart(forecast.hours, uiState.units, accent.value)
        }
    }
}
