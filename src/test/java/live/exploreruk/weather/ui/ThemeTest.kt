/*
 * Checks moodOf, which reads the current code, the day flag and the time against the fixture's
 * 21:00 sunset. mood builds a one-hour forecast whose reading falls at 21:00 plus the given
 * minutes. A null forecast gives night; a stormy, snowy, wet, foggy or overcast sky names itself,
 * and overcast at night gives night.
 */
package live.exploreruk.weather.ui

import live.exploreruk.weather.data.NOON
import live.exploreruk.weather.data.forecast
import live.exploreruk.weather.data.hour
import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeTest {
    private fun mood(code: Int, isDay: Boolean = true, minutes: Long = 0) =
        moodOf(forecast(listOf(hour(0)), codeNow = code, isDay = isDay, time = NOON.withHour(21).plusMinutes(minutes))).name

    @Test fun moodFollowsTheSkyNowAndTheGoldenHour() {
        assertEquals("night", moodOf(null).name)
        assertEquals(
            listOf("storm", "snow", "rain", "rain", "fog", "cloud", "night"),
            listOf(mood(95, minutes = -30), mood(73), mood(61), mood(53), mood(45), mood(3, minutes = -300), mood(3, isDay = false)),
        )
        // Sunset is 21:00: within 50 minutes either side is golden, for clear and partly cloudy skies.
        assertEquals(listOf("golden", "golden", "day", "night"), listOf(mood(0, minutes = -50), mood(2, isDay = false, minutes = 50), mood(1, minutes = -51), mood(0, isDay = false, minutes = 51)))
    }
}
