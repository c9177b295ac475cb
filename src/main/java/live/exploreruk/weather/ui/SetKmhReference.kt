package live.exploreruk.weather.ui

/**
 * Forwards either toggle value unchanged to viewModel.setKmh.
 */
class SetKmhReference(private val viewModel: WeatherViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.setKmh(p1)
        return
    }
}
