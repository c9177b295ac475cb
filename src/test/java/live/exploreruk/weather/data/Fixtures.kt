/*
 * Builds forecasts for the logic tests around a fixed noon on 1 June, so hour(i) falls at 12:00
 * plus i hours and hour(3) reads 15:00. forecast adds one day with sunrise at 05:00 and sunset at
 * 21:00, and takes its current code from the first hour, or 0 when there are no hours.
 */
package live.exploreruk.weather.data

import java.time.LocalDate
import java.time.LocalDateTime

val NOON: LocalDateTime = LocalDateTime.of(2026, 6, 1, 12, 0)

/** Hour [i] after noon: calm, clear and dry unless told otherwise. */
fun hour(
    i: Int, code: Int = 0, rainProb: Int = 0, precip: Double = 0.0, wind: Double = 4.0, gust: Double = 8.0,
    isDay: Boolean = true, visibility: Double = 20_000.0,
) = Hour(NOON.plusHours(i.toLong()), 15.0, 14.0, code, rainProb, precip, wind, gust, 180, isDay, visibility, 9.0, 3.0)

fun forecast(
    hours: List<Hour>, precipNow: Double = 0.0, codeNow: Int = hours.firstOrNull()?.code ?: 0, rainLast24: Double = 0.0,
    time: LocalDateTime = NOON, isDay: Boolean = true, sunrise: LocalDateTime? = NOON.withHour(5), sunset: LocalDateTime? = NOON.withHour(21),
) = Forecast(
    Store.DEFAULT_PLACE, 0L,
    Current(time, 15.0, 14.0, 70, isDay, codeNow, 40, 1012.0, 4.0, 180, 8.0, precipNow),
    hours,
    listOf(Day(LocalDate.of(2026, 6, 1), codeNow, 18.0, 9.0, 10, 0.0, sunrise, sunset, 5.0, 12.0)),
    rainLast24,
)
