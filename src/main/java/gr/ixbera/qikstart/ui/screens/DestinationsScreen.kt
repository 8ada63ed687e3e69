/*
 * Compose screen that lists saved destination presets and hosts a form for adding a new one.
 * DestinationsScreen gets the view model and hands the body to AppLockGate along with the
 * collected lock state. DestinationsBody reads the presets, draft and message flows, and a
 * non-null draft switches the screen from the list to DraftForm. In the form, the typed address
 * goes to setAddress, the button calls search, and a multi-result list calls choose. The chosen
 * place then shows on a map with NameAndSave, which calls save or cancel. The composables only
 * read state and forward events, and every change goes through the view model.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.ui.components.AppLockGate
import gr.ixbera.qikstart.ui.components.RouteMap
import gr.ixbera.qikstart.ui.components.RoutePoint

/**
 * Manage saved "beat the car" destinations. Each one is typed by the rider, geocoded,
 * and shown on a map so the pin can be checked before it's saved.
 */
@Composable
fun DestinationsScreen(onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // and configuration changes reuse the same model and its flows.
    val model: DestinationsViewModel = viewModel()
    // DestinationsBody is passed as the gate's content lambda, so AppLockGate decides from the
    // collected appLock value whether and when the body is composed.
    AppLockGate(model.appLock.collectAsStateWithLifecycle().value, "the places you ride to") {
        DestinationsBody(model, onBack)
    }
}

@Composable
private fun DestinationsBody(model: DestinationsViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // `by` read below recomposes when the flow emits.
    val presets by model.presets.collectAsStateWithLifecycle()
    val draft by model.draft.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        TextButton(onClick = onBack) { Text("BACK") }
        Spacer(Modifier.height(4.dp))
        Text("Destinations", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "The places you ride to often. The most recently used one is what the Ride " +
                "screen offers when you tick 'Beat the car'.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(14.dp))

        // Draft nullness is the only switch between list mode and form mode; the list and add
        // button come back only once the view model sets draft to null again.
        if (draft == null) {
            if (presets.isEmpty()) {
                Text("No destinations saved yet.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "A destination is only needed for the car comparison; rides record exactly " +
                        "as before without one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
            } else {
                // Each row's delete lambda captures its own preset, so tapping DELETE hands
                // exactly that preset to model.delete.
                presets.forEach { preset -> PresetRow(preset) { model.delete(preset) } }
                Spacer(Modifier.height(10.dp))
            }
            Button(onClick = model::begin, modifier = Modifier.fillMaxWidth()) {
                Text("ADD A DESTINATION")
            }
        } else {
            // The `!!` is needed because a delegated property does not smart-cast; the null check
            // above already holds for this composition.
            DraftForm(draft = draft!!, model = model)
        }

        // The message sits below both modes, so it stays visible whether the list or the form is
        // showing.
        message?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall)
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun PresetRow(preset: DestinationPreset, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over, which keeps the DELETE
            // button at the row's end however long the name or address is.
            Column(Modifier.weight(1f)) {
                Text(preset.name, style = MaterialTheme.typography.bodyMedium)
                if (preset.address.isNotBlank()) {
                    Text(
                        preset.address,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Any lastUsedAt above zero counts as ridden to; zero or a negative value shows
                // the not-yet-ridden line.
                Text(
                    if (preset.lastUsedAt > 0) "Last ridden to from the Ride screen."
                    else "Saved, not ridden to yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            TextButton(onClick = onDelete) { Text("DELETE") }
        }
    }
}

@Composable
private fun DraftForm(draft: DestinationDraft, model: DestinationsViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("New destination", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "Typed by you, geocoded through the Worker — no Google key on this phone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(10.dp))

            // The field is disabled while searching, so the address cannot be edited until the
            // lookup finishes. ImeAction.Search only changes the keyboard's action key, because no
            // keyboardActions are given; lookups start from the button below.
            OutlinedTextField(
                value = draft.typedAddress,
                onValueChange = model::setAddress,
                enabled = !draft.searching,
                label = { Text("Address or place") },
                placeholder = { Text("Postcode, street, or a venue name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Search,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Disabling the button during a search stops a second tap from starting another lookup
            // while one is running.
            Button(
                onClick = model::search,
                enabled = !draft.searching,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (draft.searching) "SEARCHING…" else "FIND IT")
            }

            // problem is shown in the error colour under the button. It appears alongside any
            // results or chosen place that the draft still holds.
            draft.problem?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall)
            }

            // If the geocoder returns more than one candidate, the rider picks which one
            // they meant before it reaches the map.
            if (draft.results.size > 1) {
                Spacer(Modifier.height(8.dp))
                // Each candidate's row shows ● when it equals draft.chosen and ○ otherwise, and
                // tapping a row passes that result to choose. With a single result this list is
                // skipped, and only the chosen block below can appear.
                draft.results.forEach { result ->
                    TextButton(
                        onClick = { model.choose(result) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            (if (result == draft.chosen) "● " else "○ ") + result.address,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // The map, the confirmation text and the save controls exist only while a place is
            // chosen, so save cannot be reached before the view model has set chosen.
            draft.chosen?.let { place ->
                Spacer(Modifier.height(10.dp))
                Text(place.address, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                // A single point is passed with a pin title, so the map shows just the chosen pin,
                // with no track.
                RouteMap(
                    points = listOf(RoutePoint(place.lat, place.lon)),
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    pinTitle = "Destination",
                )
                Spacer(Modifier.height(6.dp))
                // Every ride to this place is compared against this point, so the rider
                // confirms it before saving.
                Text(
                    "Is the pin where you actually want to arrive? Every ride to this place is " +
                        "compared against that point, so check it before saving.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
                // The address is used both as the reset key for the name field and as its
                // placeholder text.
                NameAndSave(model, place.address, draft.saving)
            }
        }
    }
}

@Composable
private fun NameAndSave(model: DestinationsViewModel, address: String, saving: Boolean) {
    // Keying remember on the address clears the name whenever the chosen place changes. For
    // example, picking a second candidate after typing a name for the first starts from an empty
    // field again. The name lives only in composition, not in the view model.
    val name = remember(address) { mutableStateOf("") }
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text("Name it") },
        placeholder = { Text(address) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // spacedBy puts 10dp between the buttons, and the equal weights split the remaining width
    // evenly between them.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = model::cancel, modifier = Modifier.weight(1f)) {
            Text("CANCEL")
        }
        // save receives the name exactly as typed, which may be empty; only SAVE is disabled while
        // saving, and CANCEL stays tappable.
        Button(onClick = { model.save(name.value) }, enabled = !saving,
            modifier = Modifier.weight(1f)) {
            Text(if (saving) "SAVING…" else "SAVE DESTINATION")
        }
    }
}
