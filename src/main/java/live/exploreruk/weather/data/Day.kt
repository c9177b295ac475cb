/*
 * Immutable summary of one forecast day.
 */
package live.exploreruk.weather.data

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Sunrise and sunset may be null, so readers must handle days without them.
 */
data class Day(
    val date: LocalDate,
    val code: Int,
    val max: Double,
    val min: Double,
    val rainProb: Int,
    val precipSum: Double,
    val sunrise: LocalDateTime?,
    val sunset: LocalDateTime?,
    val uvMax: Double,
    val gustMax: Double,
)
