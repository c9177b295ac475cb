package live.exploreruk.weather.ui

/**
 * Forwards each query string unchanged to viewModel.onQuery.
 */
class OnQueryReference(private val viewModel: WeatherViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.onQuery(p0)
        return
    }
}
