/*
 * Turns a Forecast into short plain-English calls: a rain summary sentence, a drone verdict with a
 * daylight flying window, and a ground condition from recent rainfall. It also converts a wind
 * bearing to a compass point. Each call works on f.hours, where the first entry is treated as the
 * current hour. take(13) gives the current hour plus the next 12. Rain and drone logic share
 * wetNow, kindOf and labelOf, and the drone window reuses the same droneOk verdict for every hour.
 */
package live.exploreruk.weather.data

import java.time.format.DateTimeFormatter

private val HH: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * An hour counts as wet on measured precipitation alone, or when a high probability coincides with
 * a wet weather code.
 */
private fun wetNow(h: Hour): Boolean = h.precip >= 0.2 || (h.rainProb >= 60 && isWet(h.code))

/**
 * Outdoor rain summary sentence, derived from the
 * upcoming hours. Honest about the next 12 h only.
 */
fun rainSummary(f: Forecast): String {
    val next = f.hours.take(13)
    if (next.isEmpty()) return ""
    // Current precipitation of 0.1 or more is enough to count as raining, even if the first hourly
    // entry looks dry.
    val rainingNow = f.current.precip >= 0.1 || (next.firstOrNull()?.let { wetNow(it) } == true)

    if (!rainingNow) {
        // The current hour is skipped, so this finds the first later hour that turns wet or
        // reaches 50%.
        val turn = next.drop(1).firstOrNull { wetNow(it) || it.rainProb >= 50 }
        return if (turn == null) {
            val maxP = next.maxOf { it.rainProb }
            // With no turn found, every hour is under 50%; a peak of 20–49 gives the shower
            // wording, and below 20 gives the dry wording.
            if (maxP in 20..49) "Mostly dry. A $maxP% chance of a shower."
            else "Dry for the next 12 hours."
        } else {
            val t = turn.time.format(HH)
            "Dry until $t, then ${labelOf(turn.code).lowercase()}."
        }
    } else {
        // Easing needs an hour that is both not wet and under 40%, so drizzle at a low probability
        // still counts as rain.
        val ease = next.drop(1).firstOrNull { !wetNow(it) && it.rainProb in 0..39 }
        return if (ease == null) {
            "${labelOf(f.current.code)} for the next 12 hours."
        } else {
            "${labelOf(f.current.code)}, easing around ${ease.time.format(HH)}."
        }
    }
}

private fun droneOk(h: Hour): Verdict = when {
    // Checks run top to bottom, and any grounding condition wins before the softer caution
    // thresholds are tested.
    h.gust >= 25 || h.wind >= 20 -> Verdict.GROUNDED
    h.precip >= 0.3 -> Verdict.GROUNDED
    kindOf(h.code) == Kind.STORM -> Verdict.GROUNDED
    // A NaN visibility is treated as unknown and never grounds the flight.
    !h.visibility.isNaN() && h.visibility < 1000 -> Verdict.GROUNDED
    h.gust >= 17 || h.rainProb >= 40 || kindOf(h.code) == Kind.FOG -> Verdict.CAUTION
    else -> Verdict.GO
}

/** Drone go/caution/no-fly call now, plus the best daylight window in the next 12 h. */
fun droneCall(f: Forecast): DroneCall {
    val h = f.hours.firstOrNull() ?: return DroneCall(Verdict.CAUTION, "No data", null)
    val v = droneOk(h)
    val why = when {
        // The reason text follows its own ordered checks, and the first match wins.
        h.gust >= 17 || h.wind >= 20 -> "Gusts ${h.gust.toInt()} mph"
        h.precip >= 0.3 -> "Rain falling"
        kindOf(h.code) == Kind.STORM -> labelOf(h.code)
        !h.visibility.isNaN() && h.visibility < 1000 -> "Low visibility"
        kindOf(h.code) == Kind.FOG -> "Fog about"
        h.rainProb >= 40 -> "${h.rainProb}% rain risk"
        else -> "Gusts ${h.gust.toInt()} mph"
    }

    val w = f.hours.take(13)
    var bestStart = -1
    var bestLen = 0
    var runStart = -1
    // Finds the longest run of consecutive daylight GO hours, closing a run on the first failing
    // hour or at the last index; a later run of equal length does not replace an earlier one.
    for (i in w.indices) {
        val inDay = w[i].isDay && droneOk(w[i]) == Verdict.GO
        if (inDay && runStart < 0) runStart = i
        if (!inDay || i == w.lastIndex) {
            if (runStart >= 0) {
                // If the last hour is itself in a run, the run ends on it; otherwise it ends on
                // the hour before.
                val runEnd = if (inDay) i else i - 1
                val len = runEnd - runStart + 1
                if (len > bestLen) { bestLen = len; bestStart = runStart }
                runStart = -1
            }
        }
    }
    val window = if (bestLen > 0) {
        val a = w[bestStart].time
        // The end is exclusive, so GO hours at 09:00, 10:00 and 11:00 give "09:00–12:00".
        val b = w[bestStart + bestLen - 1].time.plusHours(1)
        "${a.format(HH)}–${b.format(HH)}"
    } else null

    return DroneCall(v, why, window)
}

/** Ground going, inferred from how much rain has fallen recently. */
fun groundCall(f: Forecast): GroundCall {
    val r = f.rainLast24
    val note = String.format("%.1f mm in the last 24h", r)
    return when {
        // Bands are lower-inclusive: 1.9 mm is Firm, 2.0 is Damp, 19.9 is Wet and 20.0 is
        // Saturated; the number gives the band's rank from 0 to 3.
        r < 2 -> GroundCall("Firm", note, 0)
        r < 8 -> GroundCall("Damp", note, 1)
        r < 20 -> GroundCall("Wet", note, 2)
        else -> GroundCall("Saturated", note, 3)
    }
}

private val CARD = arrayOf(
    "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
    "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
)
/**
 * Normalises negative bearings, then offsets by half a 22.5° sector so that each name is centred.
 * For example, −30 becomes 330, then 341.25 / 22.5 = 15.17, which is index 15, "NNW". A bearing of
 * 355 gives 16, which wraps to 0, "N".
 */
fun cardinal(deg: Int): String = CARD[(((deg % 360) + 360) % 360 + 11.25).div(22.5).toInt() % 16]
