package live.exploreruk.weather

import androidx.lifecycle.ViewModelProvider
import live.exploreruk.weather.data.Api
import live.exploreruk.weather.ui.UiState
import live.exploreruk.weather.ui.WeatherViewModel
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
