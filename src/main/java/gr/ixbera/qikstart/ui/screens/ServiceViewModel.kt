/*
 * Holds the service-log screen's state and turns its actions into service-book calls. The log and
 * garage flows are merged into one ServiceUiState whose summary is recomputed on each emission.
 * Saving builds a draft, validates it, and reports the first problem through saveError. A
 * successful save's id stays in lastSavedSessionId until consumeLastSaved clears it.
 */
package gr.ixbera.qikstart.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceLogProblem
import gr.ixbera.qikstart.domain.service.VisitDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.time.ZoneId

class ServiceViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast assumes the Application is QikStartApplication; any other class fails with
     * ClassCastException when the view model is built.
     */
    private val container = (app as QikStartApplication).container
    private val repo = container.serviceBook

    private val _saveError = MutableStateFlow<ServiceLogProblem?>(null)
    val saveError: StateFlow<ServiceLogProblem?> = _saveError.asStateFlow()

    private val _lastSavedSessionId = MutableStateFlow<Long?>(null)
    val lastSavedSessionId: StateFlow<Long?> = _lastSavedSessionId.asStateFlow()

    /**
     * The whole screen from the service log and the known garages. The summary is worked out
     * again on every emission, against the current time and the system time zone.
     */
    val state: StateFlow<ServiceUiState> = combine(
        repo.observeLog(), repo.observeGarages(),
    ) { data, garages ->
        ServiceUiState(
            ServiceBook.summarise(
                data.items,
                data.records,
                data.currentOdometerKm,
                System.currentTimeMillis(),
                ZoneId.systemDefault(),
            ),
            data.items,
            data.records,
            data.visits,
            garages,
            data.currentOdometerKm,
            data.latestReading?.atEpochMs,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ServiceUiState())

    init {
        ensureSeeded()
    }

    /**
     * Public, and it returns the launched Job. The active vehicle is resolved first because
     * seeding needs its id.
     */
    fun ensureSeeded() = viewModelScope.launch {
        val vehicle = container.vehicles.ensureActiveVehicle()
        repo.ensureSeeded(vehicle.id)
    }

    fun saveVisit(input: VisitInput) = viewModelScope.launch {
        val now = System.currentTimeMillis()
        // The vehicle is looked up at save time, not taken from the input, so the visit is filed
        // under whichever vehicle is active then.
        val vehicleId = container.vehicles.ensureActiveVehicle().id
        val draft = VisitDraft(
            vehicleId = vehicleId,
            atEpochMs = input.atEpochMs,
            odometerKm = input.odometerKm,
            garage = input.garage,
            cost = input.cost,
            note = input.note,
            itemIds = input.itemIds,
            oneOffJobNames = input.oneOffNames,
        )
        // Check here so the screen can say what is missing.
        val problems = ServiceLog.problems(draft, now)
        // Nothing is written when validation fails. If ServiceLog returns several problems, the
        // screen sees only the first.
        if (problems.isNotEmpty()) { _saveError.value = problems.first(); return@launch }
        // Cleared before the write so an error from an earlier attempt does not linger.
        _saveError.value = null
        runCatching { repo.saveVisit(draft, now) }
            .onSuccess { _lastSavedSessionId.value = it }
            .onFailure { _saveError.value = ServiceLogProblem.NO_JOBS }
    }

    fun deleteVisit(visitId: Long) = viewModelScope.launch { repo.deleteVisit(visitId) }

    fun clearSaveError() { _saveError.value = null }

    fun consumeLastSaved() { _lastSavedSessionId.value = null }
}
