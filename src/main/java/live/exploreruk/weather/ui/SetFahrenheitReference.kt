/*
 * Adapts the view model's setFahrenheit to a (Boolean) -> Unit function.
 */
package live.exploreruk.weather.ui

class SetFahrenheitReference(private val viewModel: WeatherViewModel) : (Boolean) -> Unit {
    override fun invoke(fahrenheit: Boolean) {
        viewModel.setFahrenheit(fahrenheit)
    }
}
