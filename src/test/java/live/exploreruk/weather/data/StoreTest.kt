/*
 * Checks Store against the app's "weather" SharedPreferences under Robolectric, writing raw JSON
 * into the file to see how incomplete entries read back. Fresh Store(ctx) instances show that
 * values persist in prefs, not just in one object. The last test follows the changes flow, which
 * emits a counter at once and then on later writes.
 */
package live.exploreruk.weather.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.exploreruk.weather.Served
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = Store(ctx)
    private val prefs = ctx.getSharedPreferences("weather", Context.MODE_PRIVATE)
    private val york = Place("York", "England, United Kingdom", 53.9576, -1.0827)

    @Test fun placeFallsBackToKeighleyUntilOneIsSaved() {
        assertEquals(Store.DEFAULT_PLACE, store.place)
        assertFalse(store.hasChosenPlace)
        // An entry without coordinates still reads as the default place, yet hasChosenPlace turns
        // true as soon as the key exists.
        prefs.edit().putString("place", "{\"name\":\"York\"}").commit()
        assertEquals(Store.DEFAULT_PLACE, store.place)
        assertTrue(store.hasChosenPlace)
        prefs.edit().putString("place", "{\"name\":\"York\",\"lat\":1,\"lon\":2}").commit()
        assertEquals(Place("York", "", 1.0, 2.0), Store(ctx).place)
    }

    @Test fun recentsKeepSixAndDropBadEntries() {
        store.recents = (1..8).map { york.copy(name = "P$it") }
        // Of the eight places saved, the first six come back.
        assertEquals((1..6).map { "P$it" }, Store(ctx).recents.map { it.name })
        // Entries lacking lat or lon are skipped, and a non-object entry leaves nothing.
        prefs.edit().putString("recents", "[{\"name\":\"X\"},{\"name\":\"Y\",\"lat\":1,\"lon\":2}]").commit()
        assertEquals(listOf(Place("Y", "", 1.0, 2.0)), store.recents)
        prefs.edit().putString("recents", "[1]").commit()
        assertEquals(emptyList<Place>(), store.recents)
    }

    @Test fun theSavedForecastComesBackForItsPlace() {
        assertNull(store.loadForecast())
        Served.point()
        val f = runBlocking { Api.refresh(store, york) }
        assertEquals(f, Store(ctx).loadForecast())
        // A payload that doesn't parse makes loadForecast give null rather than fail.
        store.saveForecast("{}", york, 1L)
        assertNull(store.loadForecast())
    }

    @Test fun unitsAreKeptAndShowTheirFigures() {
        store.fahrenheit = true
        assertEquals(Units(true, false), Store(ctx).units)
        // 20 °C shows as 68°, NaN as a dash, and 10 mph as 16 km/h. The figures carry no unit;
        // windUnit supplies it.
        assertEquals(listOf("68°", "–", "10", "16", "mph", "km/h"), listOf(
            store.units.temp(20.0), store.units.temp(Double.NaN), Units(false, false).wind(10.0), Units(false, true).wind(10.0),
            Units(false, false).windUnit, Units(false, true).windUnit,
        ))
        // Halves round upward: -2.5 gives -2 and 12.5 gives 13.
        assertEquals(listOf("-2°", "13°"), listOf(Units(false, false).temp(-2.5), Units(false, false).temp(12.5)))
    }

    @Test fun changesCountUnitsAndForecastsOnly() = runBlocking {
        val seen = mutableListOf<Long>()
        val job = launch { store.changes().take(3).toList(seen) }
        ShadowLooper.idleMainLooper()
        yieldUntil { seen.size == 1 }
        // Three writes come before the wait for the second value. The forecast save then gives the
        // third, and join returns once take has three.
        store.place = york
        store.recents = listOf(york)
        store.kmh = true
        yieldUntil { seen.size == 2 }
        store.saveForecast("{}", york, 1L)
        job.join()
        assertEquals(listOf(0L, 1L, 2L), seen)
    }

    /**
     * Polls up to 100 times, idling the main looper and suspending 10 ms each time. This lets the
     * collector, which runs on the same runBlocking thread, make progress; it waits about a second
     * before failing.
     */
    private suspend fun yieldUntil(ok: () -> Boolean) {
        repeat(100) { if (ok()) return; ShadowLooper.idleMainLooper(); kotlinx.coroutines.delay(10) }
        throw AssertionError("timed out")
    }
}
