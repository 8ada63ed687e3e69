/*
 * Holds the fuel log and its consumption summary as UI state, and adds or removes fill-ups through
 * the app container. Reads come from the fuel store's combined stream; writes run in coroutines
 * tied to this view model.
 */
package gr.ixbera.qikstart.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.fuel.FuelConsumption
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FuelViewModel(app: Application) : AndroidViewModel(app) {
    private val container: AppContainer = (app as QikStartApplication).container

    /**
     * Starts with an empty list and the summary of an empty list, so the UI has a value before the
     * first emission. The upstream stays active 5 seconds after the last collector stops.
     */
    val data: StateFlow<Pair<List<FuelEntryEntity>, FuelConsumption.Summary>> = container.fuel.observeAndSummarise()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Pair(emptyList(), FuelConsumption.summarise(emptyList())))

    fun add(odometerKm: Double, litres: Double, pricePerLitre: Double, isFullTank: Boolean, station: String?, note: String?) {
        viewModelScope.launch {
            // Each entry is tied to whichever vehicle this call returns.
            val vehicle = container.vehicles.ensureActiveVehicle()
            // The timestamp is the time of the call, and the total is litres times price with no
            // rounding; for example, 40 litres at 1.90 gives 76.0.
            container.fuel.add(
                FuelEntryEntity(
                    vehicleId = vehicle.id,
                    filledAtEpochMs = System.currentTimeMillis(),
                    odometerKm = odometerKm,
                    litres = litres,
                    pricePerLitre = pricePerLitre,
                    totalCost = litres * pricePerLitre,
                    isFullTank = isFullTank,
                    station = station,
                    note = note,
                ),
            )
        }
    }

    /**
     * Returns the launched Job.
     */
    fun remove(entry: FuelEntryEntity) = viewModelScope.launch { container.fuel.remove(entry) }
}
