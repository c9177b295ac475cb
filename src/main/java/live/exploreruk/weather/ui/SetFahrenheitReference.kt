package live.exploreruk.weather.ui

/**
 * Forwards either toggle value unchanged to viewModel.setFahrenheit.
 */
class SetFahrenheitReference(private val viewModel: WeatherViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.setFahrenheit(p1)
        return
    }
}
