/*
 * Draws the hero card in a lazy list, with a callback that opens the sheet.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import live.exploreruk.weather.data.Forecast

/** The hero card, which can open the sheet. */
class HeroItem(private val forecast: Forecast, private val uiState: UiState, private val accent: State<Color>, private val sheet: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callback only writes true into the shared sheet state; this class never sets it back
        // to false.
        Hero(
            forecast,
            uiState.units,
            uiState.usingGps,
            accent.value,
            { sheet.value = true },
        )
    }
}
