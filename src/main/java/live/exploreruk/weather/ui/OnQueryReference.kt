/*
 * Wraps the view model's onQuery as a plain (String) -> Unit function object.
 */
package live.exploreruk.weather.ui

class OnQueryReference(private val viewModel: WeatherViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQuery(query)
    }
}
