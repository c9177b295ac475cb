/*
 * Draws the out-there section in a lazy list from the forecast alone, with no units or accent.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import live.exploreruk.weather.data.Forecast

/** The “out there” section. */
class OutThereItem(private val forecast: Forecast) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutThere(forecast)
    }
}
