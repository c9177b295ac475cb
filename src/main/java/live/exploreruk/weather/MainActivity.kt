package live.exploreruk.weather

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import live.exploreruk.weather.data.Locate
import live.exploreruk.weather.ui.Home
import live.exploreruk.weather.ui.WeatherViewModel

class MainActivity : ComponentActivity() {
    private val vm: WeatherViewModel by viewModels()

    // Asked for when the locate button needs it; a grant of either goes on to locate.
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.any { granted -> granted }) vm.useMyLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model outlives a re-created activity, so the first refresh runs once.
        if (savedInstanceState == null) vm.start()
        setContent { Home(vm, ::locate) }
    }

    private fun locate() {
        if (Locate.hasPermission(this)) vm.useMyLocation()
        else askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}
