/*
 * Runs the app end to end under Robolectric: each test launches MainActivity, waits on its view
 * model's state and drives the screen through Compose semantics nodes. Persistent settings are
 * seeded and checked through a Store on the same Application, so a test can set the saved place or
 * recents before launch() and read them back after. Waiting is done by until, which pumps until a
 * condition holds and fails with a readable state, while idle and the compose clock move time
 * forward for debounces, timeouts and the banner. Served.point() is called for every test
 * instance, and a test that needs a failure calls Served.unreachable() before launching.
 */
package live.exploreruk.weather

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import live.exploreruk.weather.data.Api
import live.exploreruk.weather.data.Place
import live.exploreruk.weather.data.Store
import live.exploreruk.weather.data.Units
import live.exploreruk.weather.data.cardinal
import live.exploreruk.weather.data.droneCall
import live.exploreruk.weather.data.groundCall
import live.exploreruk.weather.data.rainSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1–6, run as a user runs them: MainActivity with the stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty rule doesn't start an activity, so each test can set up the store before launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app)
    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    private val york = Place("York", "England, United Kingdom", 53.9576, -1.0827)
    private val leeds = Place("Leeds", "England, United Kingdom", 53.7965, -1.5478)

    /**
     * JUnit builds a new instance for every test method, so this runs before each test.
     */
    init { Served.point() }

    private fun launch() {
        // The view model factory keeps the first Application it sees for the whole JVM; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The activity is captured once here; state() and vm() read through it for the rest of the
        // test.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    // A scenario left open would be found again by the next test's launch.
    @After fun close() {
        scenario?.close()
    }
    private fun state() = activity.vmState()
    /**
     * A refresh or a location lookup still running counts as unsettled.
     */
    private fun settle() = until { !state().loading && !state().locating }

    private fun until(ok: () -> Boolean) {
        // The forecast is nulled in the printed copy to keep the message short, and only its place
        // is added.
        if (!pumpUntil(ok)) throw AssertionError("Timed out; the state is ${state().copy(forecast = null)} for ${state().forecast?.place}")
    }
    /**
     * Matches any node whose text contains the string, so "York" also matches "York, England".
     */
    private fun shows(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The list composes only nearby items, so this scrolls the one scroll-to-index node until an
     * item with the text is composed.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
    /**
     * Moves Robolectric's main looper clock ahead by ms, running every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun openSheet() = rule.onNodeWithContentDescription("Search").performClick()

    /**
     * "14 DAYS" is the days panel's "${days.size} days" eyebrow in upper case, so this also checks
     * that the forecast holds 14 days.
     */
    @Test fun firstRunOpensOnKeighleyWithEveryPanel() {
        launch()
        settle()
        val f = state().forecast!!
        assertEquals(Store.DEFAULT_PLACE, f.place)
        listOf(
            "Keighley", "NEXT 24 HOURS", rainSummary(f), droneCall(f).verdict.name, groundCall(f).detail,
            "14 DAYS", "From the ${cardinal(f.current.windDir)}", "Sunrise", "Open-Meteo",
        ).forEach { scrollTo(it) }
    }

    @Test fun laterRunsRefreshTheSavedPlace() {
        store.place = york
        val saved = runBlocking { Api.refresh(store, york) }
        // Sleeping 5 ms makes the next fetch's timestamp strictly later, so the comparison below
        // proves a new fetch rather than the saved one.
        Thread.sleep(5)
        launch()
        settle()
        assertTrue(state().forecast!!.fetchedAt > saved.fetchedAt)
        shows("York")
    }

    private fun fixAt(p: Place) {
        val lm = app.getSystemService(LocationManager::class.java)
        // A fresh timestamp makes this the device's last known GPS fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p.lat; longitude = p.lon; time = System.currentTimeMillis()
        })
    }

    @Test fun locateAsksForThePermissionThenLoadsTheFix() {
        launch()
        settle()
        fixAt(leeds)
        rule.onNodeWithContentDescription("Use my location").performClick()
        val ask = shadowOf(activity).lastRequestedPermission
        assertTrue(ACCESS_COARSE_LOCATION in ask.requestedPermissions)
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        // Granting in the shadow and then replaying the result with every entry granted lets the
        // activity's permission callback see a grant and start locating.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PERMISSION_GRANTED })
        // Robolectric's Geocoder knows no addresses, so the fix keeps Locate's own name.
        val here = Place("My location", "", leeds.lat, leeds.lon)
        until { state().forecast?.place == here }
        assertEquals(here, store.place)
        rule.onNodeWithContentDescription("GPS").assertExists()
    }

    @Test fun noFixShowsTheBanner() {
        launch()
        settle()
        // With permission already held, the tap goes straight to locating, and no fix has been
        // set.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        rule.onNodeWithContentDescription("Use my location").performClick()
        // Moves the looper 13 seconds ahead so that any timed wait for a fix runs out.
        idle(13_000)
        shows("Couldn't get your location. Search a place instead.")
        // A failed lookup keeps the place that was already shown.
        assertEquals("Keighley", state().forecast!!.place.name)
    }

    @Test fun searchListsMatchesAndChoosingLoadsAndKeepsThePlace() {
        launch()
        settle()
        openSheet()
        rule.onNode(hasSetTextAction()).performTextInput("le")
        // 400 ms passes the typing debounce so the search runs.
        idle(400)
        shows("Leeds")
        assertEquals(listOf("Leeds"), state().results.map { it.name })
        rule.onNodeWithText("Leeds").performClick()
        until { state().forecast?.place?.name == "Leeds" }
        assertEquals("Leeds", store.place.name)
        assertEquals(listOf("Leeds"), store.recents.map { it.name })
        // A place chosen by hand turns GPS mode off, so the hero drops its GPS icon.
        assertFalse(store.useGps)
        rule.onNodeWithContentDescription("GPS").assertDoesNotExist()
    }

    @Test fun aPlaceChosenWhileARefreshLoadsIsTheOneShown() {
        launch()
        settle()
        // A second start() while settled begins a refresh of the current place, and the choice
        // below lands while it is still loading.
        activity.vm().start()
        assertTrue(state().loading)
        activity.vm().choose(york)
        // The late refresh must not replace York with the place it was refreshing.
        until { !state().loading && state().forecast?.place == york }
    }

    @Test fun recentsComeFirstWithoutRepeatsAndSixAtMost() {
        launch()
        settle()
        val names = listOf("A", "B", "C", "D", "E", "F", "G", "C")
        // runOnIdle calls the view model on the main thread between frames; settling after each
        // choice keeps the saves in order.
        names.forEach { rule.runOnIdle { activity.vm().choose(Place(it, "", 50.0, 0.0)) }; settle() }
        // After A to F the list is F E D C B A; G pushes A out (G F E D C B); the repeated C moves
        // to the front, giving C G F E D B.
        assertEquals(listOf("C", "G", "F", "E", "D", "B"), store.recents.map { it.name })
    }

    @Test fun aOneLetterQueryListsNothing() {
        launch()
        settle()
        openSheet()
        rule.onNode(hasSetTextAction()).performTextInput("L")
        // Long enough for the debounce and a search, had one started.
        repeat(30) { idle(50); Thread.sleep(10) }
        assertFalse(state().searching)
        assertTrue(state().results.isEmpty())
        rule.onNodeWithText("London").assertDoesNotExist()
    }

    @Test fun aRecentPlaceLoadsFromTheSheet() {
        store.recents = listOf(leeds, york)
        launch()
        settle()
        // A tap on the hero opens the sheet too.
        rule.onNodeWithText("Keighley", substring = true).performClick()
        // Eyebrow prints the "Recent" heading in upper case.
        shows("RECENT")
        rule.onNodeWithText("York").performClick()
        until { state().forecast?.place == york }
        // Choosing York moves it ahead of Leeds rather than adding it again.
        assertEquals(listOf(york, leeds), store.recents)
    }

    @Test fun unitSwitchesChangeTheFiguresAndAreKept() {
        store.recents = listOf(york, leeds)
        launch()
        settle()
        val c = state().forecast!!.current
        openSheet()
        rule.onNodeWithText("Fahrenheit").performScrollTo().performClick()
        // The expected text comes from Units itself, so this checks the switch and not the
        // rounding.
        shows("Feels like ${Units(true, false).temp(c.feels)}")
        rule.onNodeWithText("km/h").performScrollTo().performClick()
        scrollTo("Gusts ${Units(true, true).wind(c.gust)} km/h")
        // A fresh Store reads the units back from storage, showing both switches were saved.
        assertEquals(Units(true, true), Store(app).units)
    }

    @Test fun aFailedFirstRefreshShowsTheBannerThenClears() {
        Served.unreachable()
        launch()
        settle()
        shows("Couldn't reach the forecast. Check your connection.")
        // Five seconds passes the banner's 4-second wait, so the error has been cleared.
        rule.mainClock.advanceTimeBy(5_000)
        assertNull(state().error)
    }

    @Test fun aFailedRefreshKeepsTheSavedForecast() {
        store.place = york
        val saved = runBlocking { Api.refresh(store, york) }
        Served.unreachable()
        launch()
        settle()
        shows("Offline — showing the last forecast.")
        // The forecast shown is equal to the one saved before launch, so nothing replaced it when
        // the refresh failed.
        assertEquals(saved, state().forecast)
    }
}
