/*
 * Keeps two composable lambdas as single stored values, so callers reuse the same instances
 * instead of building new ones.
 */
package live.exploreruk.weather.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the home screen
internal object HomeLambdas {
    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal val footer: @Composable LazyItemScope.() -> Unit =
        {
            Footer()
        }
    /**
     * Fixed at 20 dp, with a content description for accessibility.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = "Search places",
                modifier = Modifier.size(20.dp),
                tint = Ink.bone,
            )
        }
}
