/*
 * Renders the fuel log screen from one state flow: FuelViewModel supplies a pair of top-up entries
 * and a consumption summary, and every card on the screen is derived from that pair on each
 * recomposition. The consumption card picks one of four messages from the summary, an optional
 * card reports fuel added before the first full tank, and a bar chart shows the price per litre of
 * the most recent top-ups. User actions go back only through viewModel.add, from the add form, and
 * viewModel.remove, from each row, and the state those calls produce then redraws the screen. The
 * add form keeps its raw text in local state and reparses it on every recomposition.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.domain.fuel.FuelConsumption
import gr.ixbera.qikstart.ui.components.beforeFirstFullTankText
import gr.ixbera.qikstart.ui.components.pendingFullTankText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Both formatters read the default locale once, when these top-level properties are first
 * initialised, so month names follow the locale in effect at that moment.
 */
private val dayStamp = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
private val shortStamp = SimpleDateFormat("dd MMM", Locale.getDefault())

/**
 * Top-level screen that turns the view model's state into cards and forwards add and delete
 * actions to it.
 */
@Composable
fun FuelScreen() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model and its data survive recomposition and configuration changes.
    val viewModel: FuelViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new pair it emits recomposes the whole screen.
    val data by viewModel.data.collectAsStateWithLifecycle()
    // The pair's first element is the list of entries and its second is the consumption summary.
    val entries = data.first
    val summary = data.second

    // verticalScroll is applied before padding, so the 20 dp inset scrolls together with the
    // content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Text("Fuel", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Consumption is measured between full tanks. Partial fills are carried " +
                "forward and counted against the next one.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(14.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text("Consumption", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(6.dp))
                val latest = summary.latest
                // Branch order sets priority: a computed latest interval wins, then a pending
                // figure, then the need for a first full tank, and only otherwise the empty
                // message, so a summary with both latest and pending set shows only latest.
                when {
                    latest != null -> {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                "%.1f".format(latest.lPer100Km),
                                style = MaterialTheme.typography.displayLarge,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "L / 100 km",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // For example, a distance of 612.4 and 38.25 litres print as "612 km on
                        // 38.3 L", because %.0f and %.1f round rather than truncate.
                        Text(
                            "Between full tanks - %s to %s, %.0f km on %.1f L".format(
                                shortStamp.format(Date(latest.fromEpochMs)),
                                shortStamp.format(Date(latest.toEpochMs)),
                                latest.distanceKm,
                                latest.litres,
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The partial-fill note appears only when the interval contains at least
                        // one partial fill, so zero leaves it out.
                        if (latest.partialFillsInside > 0) {
                            Text(
                                "includes %d partial fill(s)".format(latest.partialFillsInside),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The interval count is the number of segments, and a null average is
                        // printed as 0.0 rather than hiding the line.
                        Text(
                            "Average over %d interval(s): %.1f L/100 km".format(
                                summary.segments.size,
                                summary.averageLPer100Km ?: 0.0,
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The cost line is shown only when the summary supplies a per-km cost, for
                        // example 0.1234 prints as "0.123 EUR per km".
                        summary.averageCostPerKm?.let { cost ->
                            Text(
                                "%.3f EUR per km".format(cost),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // This branch is reached only when there is no latest interval, and it reports
                    // what has built up since then through pendingFullTankText.
                    summary.pending != null -> {
                        val pending = summary.pending
                        Text(
                            "No figure yet",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            pendingFullTankText(pending.litres, pending.distanceKm),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Reached only when there is neither a latest interval nor a pending figure.
                    summary.needsFirstFullTank -> {
                        Text(
                            "No anchor yet",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Enter a FULL tank to start measuring. Every fill before " +
                                "that one cannot be attributed to an interval.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    else -> {
                        Text(
                            "No top-ups recorded yet.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        // The card appears only for a positive amount, so zero litres before the first full tank
        // hides it.
        if (summary.litresBeforeFirstFullTank > 0) {
            Spacer(Modifier.height(10.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        "Before the first full tank",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        beforeFirstFullTankText(summary.litresBeforeFirstFullTank),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // With fewer than two entries there is nothing to compare, so the whole price card is
        // skipped.
        if (entries.size >= 2) {
            Spacer(Modifier.height(10.dp))
            // The chart sorts by fill time regardless of list order and keeps the 12 most recent
            // entries, while the header below still counts every entry.
            val window = entries.sortedBy { it.filledAtEpochMs }.takeLast(12)
            val prices = window.map { it.pricePerLitre }
            // min() and max() throw on an empty list, and the size check above ensures the window
            // holds at least two prices.
            val lo = prices.min()
            val hi = prices.max()
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Price per litre", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "%d top-ups".format(entries.size),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().height(70.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Bars follow the window's order, oldest on the left and newest on the
                        // right.
                        for (entry in window) {
                            // Bars span 25%..100% of the row height between the lowest and highest price
                            val frac = if (hi > lo) {
                                (entry.pricePerLitre - lo) / (hi - lo) * 0.75 + 0.25
                            } else {
                                // When every price in the window is equal, hi - lo is zero, so
                                // this branch avoids the division and draws every bar at full
                                // height.
                                1.0
                            }
                            // Each bar takes an equal share of the width left after the 6 dp gaps.
                            // For example, with lo 1.70, hi 1.90 and a price of 1.80, frac is 0.5
                            // × 0.75 + 0.25 = 0.625, which gives a 43.75 dp bar.
                            Box(
                                modifier = Modifier.weight(1f).height((70 * frac).dp)
                                    .background(
                                        MaterialTheme.colorScheme.primary,
                                        shape = RoundedCornerShape(
                                            topStart = 4.dp, topEnd = 4.dp,
                                            bottomStart = 0.dp, bottomEnd = 0.dp,
                                        ),
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "%.3f lowest - %.3f highest in the window".format(lo, hi),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The form's callback passes its six values to viewModel.add in the same order.
        AddFillCard { odometerKm, litres, pricePerLitre, full, station, note ->
            viewModel.add(odometerKm, litres, pricePerLitre, full, station, note)
        }

        Spacer(Modifier.height(12.dp))
        Text("Top-ups", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        if (entries.isEmpty()) {
            Text(
                "Nothing recorded yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Rows follow the list order exactly as received, unlike the chart, which sorts by fill
        // time.
        for (entry in entries) {
            Spacer(Modifier.height(8.dp))
            // Each delete lambda captures its own entry, so pressing Delete removes only that
            // row's record.
            FillRow(entry) { viewModel.remove(entry) }
        }
    }
}

/**
 * Collapsible form that parses odometer, litres and price from text, enables Save only when all
 * three are positive numbers, and hands the parsed values to onSave.
 */
@Composable
private fun AddFillCard(onSave: (Double, Double, Double, Boolean, String?, String?) -> Unit) {
    // All form state is held with remember, so it lasts across recompositions for as long as the
    // card stays in the composition.
    var expanded by remember { mutableStateOf(false) }
    var odoText by remember { mutableStateOf("") }
    var litreText by remember { mutableStateOf("") }
    var priceText by remember { mutableStateOf("") }
    var station by remember { mutableStateOf("") }
    // Full tank is the default, and saving leaves this switch unchanged, so the next top-up starts
    // with the last choice.
    var full by remember { mutableStateOf(true) }

    val odo = odoText.toDoubleOrNull()
    val litres = litreText.toDoubleOrNull()
    val price = priceText.toDoubleOrNull()
    // Each of the three numbers must parse and be strictly positive, so an odometer of "0" or a
    // negative price leaves Save disabled.
    val valid = odo != null && odo > 0 && litres != null && litres > 0 &&
        price != null && price > 0

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Add a top-up", style = MaterialTheme.typography.titleLarge)
                // Cancel only collapses the form and does not clear the fields, so reopening it
                // shows the text typed earlier.
                OutlinedButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "Cancel" else "Add")
                }
            }
            if (expanded) {
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = odoText,
                    onValueChange = { odoText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Odometer (km)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = litreText,
                    onValueChange = { litreText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Litres") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = priceText,
                    onValueChange = { priceText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Price per litre") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Station is the only free-text field without a numeric keyboard, and it plays no
                // part in validity.
                OutlinedTextField(
                    value = station,
                    onValueChange = { station = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Station (optional)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Filled to full",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "Full tanks are what make consumption measurable.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Switch(checked = full, onCheckedChange = { full = it })
                }
                // The total preview depends only on litres and price, not on the odometer. For
                // example, 40 × 1.859 shows "Total: 74.36".
                if (litres != null && price != null && litres > 0 && price > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Total: %.2f".format(litres * price),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // After onSave the three number fields and the station are cleared and the form
                // collapses, so a second tap cannot save the same values again.
                Spacer(Modifier.height(10.dp))
                // Save is enabled only when valid, so the ?: 0.0 fallbacks do not replace real
                // input. A blank station is stored as null, and the note is always passed as null
                // because the form has no field for it.
                Button(
                    onClick = {
                        onSave(
                            odo ?: 0.0, litres ?: 0.0, price ?: 0.0, full,
                            station.ifBlank { null }, null,
                        )
                        odoText = ""
                        litreText = ""
                        priceText = ""
                        station = ""
                        expanded = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = valid,
                ) {
                    Text("Save")
                }
            }
        }
    }
}

/**
 * One card per stored top-up, showing date and total cost in the header, a detail line, an
 * optional station and a delete button.
 */
@Composable
private fun FillRow(entry: FuelEntryEntity, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dayStamp.format(Date(entry.filledAtEpochMs)),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The total is read from the entity as stored, not recomputed here from litres and
                // price.
                Text("%.2f".format(entry.totalCost), style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(4.dp))
            // For example, 40.0 litres at 1.859 with an odometer of 123456.7 prints "40.00 L at
            // 1.859 - odometer 123457 km - full tank".
            Text(
                "%.2f L at %.3f - odometer %.0f km%s".format(
                    entry.litres,
                    entry.pricePerLitre,
                    entry.odometerKm,
                    if (entry.isFullTank) " - full tank" else " - partial",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The station line is drawn only for a non-null station, and the add form stores a
            // blank station as null.
            entry.station?.let { s ->
                Text(
                    s,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(4.dp))
            // Pressing Delete calls onDelete straight away, with no confirmation step.
            OutlinedButton(onClick = onDelete) {
                Text("Delete")
            }
        }
    }
}
