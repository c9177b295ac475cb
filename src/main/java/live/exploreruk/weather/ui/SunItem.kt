/*
 * Draws the sun and details panel in a lazy list from the forecast and accent, without units.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import live.exploreruk.weather.data.Forecast

/** The sun and details panel. */
class SunItem(private val forecast: Forecast, private val accent: State<Color>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading accent.value here recomposes the panel on accent changes.
        SunAndDetails(forecast, accent.value)
    }
}
