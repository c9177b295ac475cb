package live.exploreruk.weather.data

import java.time.LocalDateTime

/**
 * Conditions now; wind and gust are in mph, like Hour's.
 */
data class Current(
    val time: LocalDateTime,
    val temp: Double,
    val feels: Double,
    val humidity: Int,
    val isDay: Boolean,
    val code: Int,
    val cloud: Int,
    val pressure: Double,
    val wind: Double,
    val windDir: Int,
    val gust: Double,
    val precip: Double,
)
