package live.exploreruk.weather

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import live.exploreruk.weather.data.Api
import live.exploreruk.weather.ui.UiState
import live.exploreruk.weather.ui.WeatherViewModel
import org.robolectric.Shadows.shadowOf
import stubs.OpenMeteoStub

/** The Open-Meteo stand-in from stubs/, started once and set as the app's base address. */
object Served {
    val base: String by lazy { "http://127.0.0.1:${OpenMeteoStub.start().address.port}" }

    fun point() {
        System.setProperty(Api.BASE, base)
    }

    /** A loopback port that nothing listens on, so every request fails at once. */
    fun unreachable() {
        System.setProperty(Api.BASE, "http://127.0.0.1:9")
    }
}

fun MainActivity.vm(): WeatherViewModel = ViewModelProvider(this)[WeatherViewModel::class.java]

fun MainActivity.vmState(): UiState = vm().state

/**
 * Runs the main looper on, its clock with it, while the app's other threads work, until [ok] holds.
 * False when it gives up.
 */
fun pumpUntil(ok: () -> Boolean): Boolean {
    repeat(200) {
        if (ok()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    return ok()
}
