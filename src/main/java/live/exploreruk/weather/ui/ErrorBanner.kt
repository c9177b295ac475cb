/*
 * Shows the current error message from uiState as a rounded pill inside an animated visibility
 * block; a null error renders an empty text.
 */
package live.exploreruk.weather.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The error banner: a pill showing the current error message, or nothing if there is none. */
class ErrorBanner(private val uiState: UiState) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Modifier order matters: clipping before the background keeps the fill inside the pill,
        // and padding last puts space between the border and the text.
        Text(
            text = uiState.error ?: "",
            style = Type.small.copy(color = Ink.bone),
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Ink.ink3.copy(alpha = .96f))
                .border(1.dp, Ink.line2, RoundedCornerShape(999.dp))
                .padding(horizontal = 18.dp, vertical = 12.dp),
        )
    }
}
