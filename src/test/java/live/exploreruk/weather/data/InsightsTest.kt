/*
 * Checks the rain summary, the drone and ground calls, and compass points against fixture
 * forecasts. The hour defaults (wind 4, gust 8, dry, clear, 20 km visibility, daylight) give a GO
 * baseline. Each case then moves one value past a threshold and pins the exact wording it
 * produces.
 */
package live.exploreruk.weather.data

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class InsightsTest {
    /**
     * 13 hours by default: the current hour plus the 12 that the summary reads.
     */
    private fun dry(n: Int = 13) = (0 until n).map { hour(it) }

    @Test fun rainSummaryReadsOnlyTheNext12Hours() {
        assertEquals("", rainSummary(forecast(emptyList())))
        // The wet hour is the 14th entry, at 01:00, just past the window, so it is ignored.
        assertEquals("Dry for the next 12 hours.", rainSummary(forecast(dry(13) + hour(13, code = 63, precip = 2.0))))
        // A 49% hour earns a shower mention, while a 19% hour earns nothing.
        assertEquals("Mostly dry. A 49% chance of a shower.", rainSummary(forecast(dry().mapIndexed { i, h -> if (i == 5) h.copy(rainProb = 49) else h })))
        assertEquals("Dry for the next 12 hours.", rainSummary(forecast(dry().mapIndexed { i, h -> if (i == 5) h.copy(rainProb = 19) else h })))
    }

    @Test fun rainSummaryNamesTheTurnAndTheEasing() {
        // The hours turn wet from index 3, which is 15:00, so the summary names that hour and its
        // label.
        val turning = dry().mapIndexed { i, h -> if (i >= 3) h.copy(code = 61, precip = 0.4) else h }
        assertEquals("Dry until 15:00, then light rain.", rainSummary(forecast(turning)))
        // A 50% chance alone is a turn, even without a wet code.
        assertEquals("Dry until 13:00, then clear.", rainSummary(forecast(dry().mapIndexed { i, h -> if (i == 1) h.copy(rainProb = 50) else h })))

        val raining = (0 until 13).map { hour(it, code = 63, rainProb = 90, precip = 1.0) }
        assertEquals("Rain for the next 12 hours.", rainSummary(forecast(raining, precipNow = 1.0)))
        // From 16:00 the hours turn dry at 39%, under the 50% that counts as a turn, so the easing
        // is placed there.
        val easing = raining.mapIndexed { i, h -> if (i >= 4) hour(i, rainProb = 39) else h }
        assertEquals("Rain, easing around 16:00.", rainSummary(forecast(easing, precipNow = 1.0)))
        // Reported rainfall now counts as raining though the first hour looks dry.
        assertEquals("Clear, easing around 13:00.", rainSummary(forecast(dry(), precipNow = 0.1)))
    }

    @Test fun droneVerdictAndReason() {
        fun call(h: Hour) = droneCall(forecast(listOf(h))).let { it.verdict to it.reason }
        assertEquals(Verdict.CAUTION to "No data", droneCall(forecast(emptyList())).let { it.verdict to it.reason })
        assertEquals(Verdict.GO to "Gusts 8 mph", call(hour(0)))
        assertEquals(Verdict.GROUNDED to "Gusts 25 mph", call(hour(0, gust = 25.0)))
        // Wind alone grounds, while the reason still quotes the 8 mph gusts.
        assertEquals(Verdict.GROUNDED to "Gusts 8 mph", call(hour(0, wind = 20.0)))
        assertEquals(Verdict.GROUNDED to "Rain falling", call(hour(0, precip = 0.3)))
        assertEquals(Verdict.GROUNDED to "Thunderstorm", call(hour(0, code = 95)))
        assertEquals(Verdict.GROUNDED to "Low visibility", call(hour(0, visibility = 999.0)))
        // A NaN visibility, which is how a missing value parses, does not ground; the 999 m case
        // above does.
        assertEquals(Verdict.GO to "Gusts 8 mph", call(hour(0, visibility = Double.NaN)))
        assertEquals(Verdict.CAUTION to "Fog about", call(hour(0, code = 45)))
        assertEquals(Verdict.CAUTION to "40% rain risk", call(hour(0, rainProb = 40)))
        assertEquals(Verdict.CAUTION to "Gusts 17 mph", call(hour(0, gust = 17.0)))
    }

    @Test fun droneBestWindowIsTheLongestDaylightGoRun() {
        fun window(hours: List<Hour>) = droneCall(forecast(hours)).bestWindow
        val bad = { i: Int -> hour(i, gust = 30.0) }
        // Runs 1–2 and 5–7: the longer wins, and ends an hour after its last hour.
        assertEquals("17:00–20:00", window((0 until 13).map { if (it in 1..2 || it in 5..7) hour(it) else bad(it) }))
        // A tie keeps the earlier run; night hours never count.
        assertEquals("13:00–15:00", window((0 until 13).map { if (it in 1..2 || it in 5..6) hour(it) else if (it in 8..12) hour(it, isDay = false) else bad(it) }))
        // A run still open at the 13th hour closes there; the 14th is past the window.
        assertEquals("22:00–01:00", window((0 until 14).map { if (it >= 10) hour(it) else bad(it) }))
        assertEquals(null, window((0 until 13).map(bad)))
    }

    @Test fun groundFollowsTheLast24HoursOfRain() {
        // Gives a dot decimal in the detail text. The default locale stays set for later tests in
        // the same JVM.
        Locale.setDefault(Locale.UK)
        fun call(mm: Double) = groundCall(forecast(emptyList(), rainLast24 = mm)).let { Triple(it.label, it.level, it.detail) }
        // 1.94 shows as 1.9 mm yet stays Firm; Damp starts at 2.0.
        assertEquals(Triple("Firm", 0, "1.9 mm in the last 24h"), call(1.94))
        assertEquals(Triple("Damp", 1, "2.0 mm in the last 24h"), call(2.0))
        assertEquals("Wet", call(8.0).first)
        assertEquals("Saturated", call(20.0).first)
    }

    /**
     * Sixteen points of 22.5° each, centred on their bearings: 11 is still N, 12 is NNE, and 349
     * is back to N. -10 and 370 wrap round.
     */
    @Test fun cardinalCentresEachPointAndWraps() {
        assertEquals(
            listOf("N", "N", "NNE", "E", "S", "W", "NNW", "N", "N", "N"),
            listOf(0, 11, 12, 90, 180, 270, 348, 349, -10, 370).map(::cardinal),
        )
    }
}
