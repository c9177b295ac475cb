/*
 * Adapts the view model's setKmh to a (Boolean) -> Unit function.
 */
package live.exploreruk.weather.ui

class SetKmhReference(private val viewModel: WeatherViewModel) : (Boolean) -> Unit {
    override fun invoke(kmh: Boolean) {
        viewModel.setKmh(kmh)
    }
}
