/*
 * Builds the bike and fuel settings page from the shared settings view model. The screen function
 * collects five state flows and, once on entry, makes sure a vehicle exists and refreshes the
 * odometer suggestion. It then passes a BikeFuelUi snapshot and view model callbacks to a
 * stateless content function. That content stacks the motorcycle, odometer, due-next and fuel
 * price cards, and adds a garage notice only when more than one bike is stored. The motorcycle
 * card edits a local copy of the vehicle and hands it to the save callback only when Save is
 * pressed.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.ui.screens.SettingsViewModel

/** Collects the [SettingsViewModel] state into a [BikeFuelUi] for [BikeFuelSettingsContent]. */
@Composable
fun BikeFuelSettingsScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current owner, so recompositions and these
    // collectors all share one view model.
    val vm: SettingsViewModel = viewModel()
    val vehicle by vm.vehicle.collectAsStateWithLifecycle()
    val garageSize by vm.garageSize.collectAsStateWithLifecycle()
    val lastFuelPrice by vm.lastFuelPrice.collectAsStateWithLifecycle()
    val serviceDue by vm.serviceDue.collectAsStateWithLifecycle()
    val odometerSuggestion by vm.odometerSuggestion.collectAsStateWithLifecycle()

    // One-shot on entry: make sure a vehicle exists, then refresh the odometer suggestion.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this block runs when the screen enters composition, not on every
        // recomposition.
        vm.ensureVehicle()
        vm.refreshOdometerSuggestion()
    }

    BikeFuelSettingsContent(
        ui = BikeFuelUi(
            vehicle = vehicle,
            garageSize = garageSize,
            lastFuelPrice = lastFuelPrice,
            serviceDue = serviceDue,
            odometerSuggestion = odometerSuggestion,
        ),
        onBack = onBack,
        onSaveVehicle = vm::saveVehicle,
        onAddReading = vm::addOdometerReading,
        onSetInterval = vm::setServiceInterval,
    )
}

/** Stateless: [BikeFuelUi] in, callbacks out. */
@Composable
fun BikeFuelSettingsContent(
    ui: BikeFuelUi,
    onBack: () -> Unit,
    onSaveVehicle: (VehicleEntity) -> Unit,
    onAddReading: (readingKm: Double) -> Unit = {},
    onSetInterval: (item: ServiceItem, km: Int?, days: Int?) -> Unit = { _, _, _ -> },
) {
    SettingsSubpage("Bike & Fuel", onBack) {
        MotorcycleCard(ui.vehicle, onSaveVehicle)
        CardGap()
        // serviceDue is dereferenced without null checks, so its flow must hold a value before any
        // reading is logged.
        OdometerCard(ui.serviceDue.currentOdometerKm, ui.serviceDue.latestReadingAtMs, ui.odometerSuggestion, onAddReading)
        CardGap()
        DueNextCard(ui.serviceDue.statuses, onSetInterval)
        CardGap()
        FuelPriceCard(ui.lastFuelPrice)
        // With a garage size of 3, the notice says 3 bikes are stored and 2 are not in use; a size
        // of 0 or 1 shows no card.
        if (ui.garageSize > 1) {
            // Only the first bike is used; tell the user the others are idle.
            CardGap()
            SettingsCard(title = "Garage") {
                SettingsStatement(
                    "${ui.garageSize} bikes are stored, and every ride and top-up is logged against the first one. " +
                        "QikStart has no bike picker, so the other ${ui.garageSize - 1} are not in use.",
                )
            }
        }
    }
}

@Composable
private fun MotorcycleCard(entity: VehicleEntity?, onSave: (VehicleEntity) -> Unit) {
    // Local draft seeded from the vehicle once it arrives; until then there is nothing to edit.
    var draft by remember { mutableStateOf(entity) }
    // This reruns on each new entity but seeds only a null draft, so a later emission never
    // overwrites edits in progress.
    LaunchedEffect(entity) { if (draft == null) draft = entity }

    SettingsCard(title = "My motorcycle") {
        val v = draft
        if (v == null) {
            SettingsStatement("Preparing...")
            // Returns from the card's content lambda only, leaving the placeholder as the card
            // body.
            return@SettingsCard
        }
        // Each edit replaces the draft with a copy of v; the state write recomposes the card, and
        // v then rebinds to the new draft.
        SettingsField(label = "Name", value = v.name, onValueChange = { draft = v.copy(name = it) })
        // Blank text is stored as null, so optional text fields never hold empty strings.
        SettingsField(label = "Make", value = v.make.orEmpty(), onValueChange = { draft = v.copy(make = it.ifBlank { null }) })
        SettingsField(label = "Model", value = v.model.orEmpty(), onValueChange = { draft = v.copy(model = it.ifBlank { null }) })
        // Text that does not parse, such as "20a" or a lone "-", sets the year to null and the
        // field then shows empty.
        SettingsField(
            label = "Year",
            value = v.year?.toString().orEmpty(),
            onValueChange = { draft = v.copy(year = it.toIntOrNull()) },
            keyboard = KeyboardType.Number,
        )
        SettingsField(
            label = "Engine (cc)",
            value = v.engineCc?.toString().orEmpty(),
            onValueChange = { draft = v.copy(engineCc = it.toIntOrNull()) },
            keyboard = KeyboardType.Number,
        )
        // The field shows the parsed number, so typing "12." stores 12.0 and the field then reads
        // "12.0".
        SettingsField(
            label = "Tank (L)",
            value = v.tankLitres?.toString().orEmpty(),
            onValueChange = { draft = v.copy(tankLitres = it.toDoubleOrNull()) },
            keyboard = KeyboardType.Decimal,
        )
        SettingsField(
            label = "Odometer at handover (km)",
            value = v.odometerStartKm?.toString().orEmpty(),
            onValueChange = { draft = v.copy(odometerStartKm = it.toDoubleOrNull()) },
            keyboard = KeyboardType.Decimal,
        )
        SettingsField(label = "Front tyre", value = v.tyreFront.orEmpty(), onValueChange = { draft = v.copy(tyreFront = it.ifBlank { null }) })
        SettingsField(label = "Rear tyre", value = v.tyreRear.orEmpty(), onValueChange = { draft = v.copy(tyreRear = it.ifBlank { null }) })
        SettingsField(
            label = "Service interval (km)",
            value = v.serviceIntervalKm?.toString().orEmpty(),
            onValueChange = { draft = v.copy(serviceIntervalKm = it.toIntOrNull()) },
            keyboard = KeyboardType.Number,
        )
        Spacer(Modifier.height(8.dp))
        // Sends the current draft; nothing reaches the view model until this is pressed, and the
        // draft keeps its edits afterwards.
        Button(onClick = { onSave(v) }, modifier = Modifier.fillMaxWidth()) { Text("Save") }
    }
}

@Composable
private fun FuelPriceCard(lastFuelPrice: Double?) {
    SettingsCard(title = "Fuel price") {
        SettingsStatement(
            if (lastFuelPrice == null) {
                "No top-up logged yet, so there is no price to show."
            } else {
                "Last paid: ${String.format(java.util.Locale.US, "%.3f", lastFuelPrice)} €/L."
            },
        )
        Spacer(Modifier.height(6.dp))
        SettingsNote(
            "There is no stored default price and no setting for one: every top-up asks for litres and a " +
                "price, because a price is a fact about a day at a pump. Fill it in on the Fuel screen.",
        )
    }
}
