/*
 * Immutable record of one forecast hour's conditions.
 */
package live.exploreruk.weather.data

import java.time.LocalDateTime

/**
 * No field is validated here, so callers must supply consistent values.
 */
data class Hour(
    val time: LocalDateTime,
    val temp: Double,
    val feels: Double,
    val code: Int,
    val rainProb: Int,
    val precip: Double,
    val wind: Double,
    val gust: Double,
    val windDir: Int,
    val isDay: Boolean,
    val visibility: Double,
    val dewPoint: Double,
    val uv: Double,
)
