/*
 * Places the home-screen widget as a launcher would and reads back its texts, with the app pointed
 * at the local forecast stub. place binds an id, gives it a size and sends the receiver an update
 * broadcast. shown then pumps the main looper until the texts of the shadow manager's current view
 * pass a check. The one test runs in order: an empty widget, the full forecast, a tap, a smaller
 * placement, then a unit change.
 */
package live.exploreruk.weather

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import live.exploreruk.weather.data.Api
import live.exploreruk.weather.data.Store
import live.exploreruk.weather.data.Units
import live.exploreruk.weather.data.droneCall
import live.exploreruk.weather.data.labelOf
import live.exploreruk.weather.data.rainSummary
import live.exploreruk.weather.ui.HHMM
import live.exploreruk.weather.widget.WeatherWidget
import live.exploreruk.weather.widget.WeatherWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A two-digit 24-hour hour, so 17:00 gives "17", the form the test expects for the coming hours.
 */
private val HOUR = DateTimeFormatter.ofPattern("HH")

/** Job 7: the widget as the home screen places it, through its receiver. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = Store(app)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val receiver = ComponentName(app, WeatherWidgetReceiver::class.java)

    // Runs for each test instance before any widget exists, so the fetch in the test reaches the
    // stub. The WorkManager executor runs each task on the thread that submits it.
    init {
        Served.point()
        // Robolectric starts no manifest providers, so WorkManager (Glance's sessions run in it) is started here.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    }

    /** What a launcher does: binds a widget of this size, then sends the receiver APPWIDGET_UPDATE. */
    private fun place(id: Int, widthDp: Float, heightDp: Float) {
        widgets.bindAppWidgetId(id, receiver)
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = receiver
            initialLayout = R.layout.glance_default_loading_layout
        })
        // This single size, in dp, is the space the widget has to fit. The later 180×150 placement
        // gets a reduced layout from it.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, Bundle().apply {
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(widthDp, heightDp)))
        })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    // Collects every TextView's text depth-first, in child order; other views, and a null view,
    // add nothing.
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits while Glance works until the widget shows [ok]. */
    private fun shown(id: Int, ok: (List<String>) -> Boolean): List<String> {
        // t keeps the texts from the latest poll, so the list returned is the one ok accepted. A
        // widget with no view yet gives null, which never passes, so t!! cannot fail.
        var t: List<String>? = null
        if (pumpUntil { t = widgets.getViewFor(id)?.let { texts(it) }; t?.let(ok) == true }) return t!!
        throw AssertionError("The widget shows ${texts(widgets.getViewFor(id))}")
    }

    @Test fun showsTheSavedForecastByItsSizeOpensTheAppAndRedraws() {
        place(1, 320f, 260f)
        // Before any forecast: the backdrop alone.
        assertEquals(emptyList<String>(), shown(1) { true })

        val f = runBlocking { Api.refresh(store, Store.DEFAULT_PLACE) }
        runBlocking { WeatherWidget.refreshAll(app) }
        // Celsius and mph: Units takes fahrenheit first and kmh second. The gust line's literal
        // "mph" matches this choice.
        val u = Units(false, false)
        val t = shown(1) { "KEIGHLEY" in it }
        // The reading's time, temperature, label, high and low, rain summary, drone verdict and
        // gusts, plus five hour labels; drop(1) skips the first hour. containsAll ignores order
        // and any extra texts.
        val wanted = listOf(
            f.current.time.format(HHMM), u.temp(f.current.temp), labelOf(f.current.code),
            "H ${u.temp(f.today!!.max)}  L ${u.temp(f.today!!.min)}", rainSummary(f), droneCall(f).verdict.name,
            "Gusts ${u.wind(f.current.gust)} mph",
        ) + f.hours.drop(1).take(5).map { it.time.format(HOUR) }
        assertTrue("$t", t.containsAll(wanted))

        fun tappable(v: View): View? = if (v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tappable(g.getChildAt(it)) } }
        tappable(widgets.getViewFor(1))!!.performClick()
        // Robolectric records the started intent instead of launching MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Narrow and short: no hours, no rain or drone lines.
        place(2, 180f, 150f)
        val small = shown(2) { "KEIGHLEY" in it }
        assertFalse("$small", rainSummary(f) in small || "DRONE " in small || f.hours[1].time.format(HOUR) in small)

        // Nothing here waits on the store change itself. refreshAll redraws, and widget 1 must
        // then show the current temperature in Fahrenheit.
        store.fahrenheit = true
        runBlocking { WeatherWidget.refreshAll(app) }
        shown(1) { Units(true, false).temp(f.current.temp) in it }
    }
}
