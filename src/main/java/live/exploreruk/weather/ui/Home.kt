/*
 * Lays out the main screen as layers in one Box: a mood-tinted sky at the bottom, a scrolling list
 * of forecast panels over it, then a progress bar at the top and an error banner at the bottom.
 * The colours come from moodOf on the current forecast, and the accent is animated so the panels
 * change colour smoothly when the forecast changes. A remembered sheet flag is handed to the top
 * bar and hero items and read here to show the place sheet, which closes itself after each choice.
 * The sheet passes searches, choices, location requests and unit changes back to the view model or
 * to the activity's locate callback.
 */
package live.exploreruk.weather.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import live.exploreruk.weather.data.Place

/** The home screen: the forecast's panels over the sky, the error banner, and the place sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Home(vm: WeatherViewModel, locate: () -> Unit) {
    val state = vm.state
    val f = state.forecast
    // f may be null before the first forecast, so moodOf must give a mood for no forecast as well.
    val mood = moodOf(f)
    // The target is mood.accent, and the colour moves towards it over 900 ms; the list and the
    // progress bar read accent.value, so they recolour frame by frame.
    val accent = animateColorAsState(mood.accent, tween(900), label = "accent")
    // remember keeps the flag across recompositions but not across a re-created activity, so a
    // rotation closes the sheet.
    val sheet = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // Drawn first in the Box, so it sits under the list and the overlays.
        SkyBackdrop(mood.glow, mood.glow2, mood.accent)
        LazyColumn(
            Modifier.fillMaxSize().safeDrawingPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each item helper is called with the item's LazyItemScope as its receiver, so it can
            // use item-only modifiers.
            item { HomeTopBarItem(state, locate, sheet)(this) }
            // Until a forecast exists, the list holds only the top bar and the footer.
            if (f != null) {
                item { HeroItem(f, state, accent, sheet)(this) }
                item { HourlyItem(f, state, accent)(this) }
                item { OutThereItem(f)(this) }
                item { DaysItem(f, state, accent)(this) }
                item { WindItem(f, state, accent)(this) }
                item { SunItem(f, accent)(this) }
            }
            // The footer lambda already has the LazyItemScope receiver that item() expects, so it
            // is passed as the content itself.
            item(content = HomeLambdas.footer)
        }
        // Drawn over the list's top edge; the transparent track leaves only the moving bar
        // visible.
        if (state.loading) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth().safeDrawingPadding().align(Alignment.TopCenter),
                color = accent.value, trackColor = Color.Transparent,
            )
        }
        // slideInVertically { it } starts the banner one full height lower, so it rises into
        // place, but it only fades on the way out.
        AnimatedVisibility(
            state.error != null,
            Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut(),
        ) { ErrorBanner(state)(this) }
    }
    // The banner stays a few seconds, then clears.
    LaunchedEffect(state.error) {
        // The effect restarts whenever the error changes, including to null, so this check skips
        // that run; a new error within the 4 seconds cancels the old wait and starts the count
        // again.
        if (state.error != null) {
            delay(4_000)
            vm.clearError()
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height; a swipe or a tap outside
    // clears the flag through onDismissRequest.
    if (sheet.value) {
        ModalBottomSheet(
            onDismissRequest = { sheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Ink.ink2,
            contentColor = Ink.bone,
        ) { PlaceSheet(state, vm, locate) { sheet.value = false } }
    }
}

/** Search, results or recents, the use-my-location row and the unit switches. */
@Composable
private fun PlaceSheet(state: UiState, vm: WeatherViewModel, locate: () -> Unit, close: () -> Unit) {
    // Loads the place through the view model first, then hides the sheet.
    val choose = { p: Place -> vm.choose(p); close() }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            value = state.query,
            onValueChange = OnQueryReference(vm),
            modifier = Modifier.fillMaxWidth(),
            textStyle = Type.bodyText,
            placeholder = { Text("Search a town or city", style = Type.bodyText.copy(color = Ink.mute)) },
            leadingIcon = HomeLambdas.searchIcon,
            singleLine = true,
        )
        if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Ink.brass)
        // While the query has any non-blank text the results are shown, even when there are none;
        // a blank or whitespace-only query shows the recents, and with no recents neither list
        // appears.
        if (state.query.isNotBlank()) {
            state.results.forEach { PlaceRow(it, choose) }
        } else if (state.recents.isNotEmpty()) {
            Eyebrow("Recent", Ink.brass)
            state.recents.forEach { PlaceRow(it, choose) }
        }
        // locate() runs before close(), so the permission prompt or the location lookup has
        // already begun when the sheet goes.
        Row(
            Modifier.fillMaxWidth().clickable { locate(); close() }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LocationOn, null, Modifier.size(20.dp), tint = Ink.brass)
            Text("Use my location", style = Type.bodyText, modifier = Modifier.padding(start = 10.dp))
        }
        // Each switch shows the current units, and the view model applies the change.
        SwitchRow("Fahrenheit", state.units.fahrenheit, SetFahrenheitReference(vm))
        SwitchRow("km/h", state.units.kmh, SetKmhReference(vm))
    }
}

@Composable
private fun PlaceRow(place: Place, onClick: (Place) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onClick(place) }.padding(vertical = 8.dp)) {
        Text(place.name, style = Type.bodyText)
        // An empty region is left out rather than shown as a blank line.
        if (place.region.isNotBlank()) Text(place.region, style = Type.small)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, and the Switch gets a null onCheckedChange, so the row is the one
    // click target and one Switch node for screen readers.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Type.bodyText, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}
