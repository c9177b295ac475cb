package live.exploreruk.weather.ui

import androidx.compose.ui.graphics.Color

/**
 * How today looks: a named pair of glow colours plus an accent.
 */
data class Mood(
    val name: String,          // "storm", "snow", "rain", "fog", "golden", "day", "cloud", "night"
    val glow: Color,
    val glow2: Color,
    val accent: Color,
)
