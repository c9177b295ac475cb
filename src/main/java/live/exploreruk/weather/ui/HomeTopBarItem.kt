package live.exploreruk.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The top bar, wired to locate and to open the sheet. */
class HomeTopBarItem(private val uiState: UiState, private val locate: () -> Unit, private val sheet: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This only ever sets the sheet flag to true; nothing in this item clears it.
        TopBar(
            uiState.locating,
            locate,
            { sheet.value = true },
        )
    }
}
