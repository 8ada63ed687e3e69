package gr.ixbera.qikstart.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.compare.GeocodedPlace

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the saved destinations, at most one add in progress, and a notice shown after a save or
 * delete.
 */
class DestinationsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application must be a QikStartApplication; any other Application fails this cast when
     * the model is built.
     */
    private val container = (app as QikStartApplication).container

    /** Null while the setting loads, then the persisted app-lock setting. */
    val appLock: StateFlow<Boolean?> = container.settings.appLock
        .map<Boolean, Boolean?> { it }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Saved destinations. */
    val presets: StateFlow<List<DestinationPreset>> = container.destinations.all
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _draft = MutableStateFlow<DestinationDraft?>(null)

    /** The address being resolved, or null while no add is in progress. */
    val draft: StateFlow<DestinationDraft?> = _draft.asStateFlow()

    /** One-shot notice after a save or a delete. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Starts an add. */
    fun begin() {
        // An old notice is cleared so it doesn't carry over into the new add.
        _message.value = null
        _draft.value = DestinationDraft(typedAddress = "")
    }

    fun cancel() {
        // A search still in flight will find the draft gone and drop its result.
        _draft.value = null
    }

    fun setAddress(text: String) {
        // Edits are ignored unless an add has been started with begin.
        val current = _draft.value ?: return
        // The previous results and any chosen place belong to the old address, so they are cleared.
        _draft.value = current.copy(typedAddress = text, results = emptyList(), chosen = null, problem = null)
    }

    /**
     * Resolves what is typed and lays out every match. A place is chosen automatically only when
     * exactly one matched; otherwise the choice is left to the user.
     */
    fun search() = viewModelScope.launch {
        val active = _draft.value ?: return@launch
        val query = active.typedAddress.trim()
        // Input of only whitespace counts as empty and never reaches the geocoder.
        if (query.isEmpty()) {
            _draft.value = active.copy(problem = "Type an address first.")
            return@launch
        }
        // Earlier matches are cleared so they don't show while the new lookup runs.
        _draft.value = active.copy(searching = true, problem = null, results = emptyList())

        val places = container.destinations.search(query)
        // The user may have cancelled, or cancelled and begun a new add (not searching), from under
        // the request in flight.
        val current = _draft.value?.takeIf { it.searching } ?: return@launch
        _draft.value = when {
            // A null list means the lookup failed, as opposed to an empty list of matches.
            places == null -> current.copy(
                searching = false,
                problem = "Could not reach the geocoder. Check your signal and try again.",
            )
            places.isEmpty() -> current.copy(
                searching = false,
                problem = "No place matched that address. Try adding the town or the postcode.",
            )
            // One match: there is nothing for the user to arbitrate, so it is chosen directly.
            places.size == 1 -> current.copy(
                searching = false,
                results = places,
                chosen = places.first(),
            )
            // More than one: list all of them and let the user pick.
            else -> current.copy(
                searching = false,
                results = places,
                problem = "${places.size} places match. Pick the one you mean.",
            )
        }
    }

    /** Picks the place that name and coordinate refer to. */
    fun choose(place: GeocodedPlace) {
        val active = _draft.value ?: return
        // Clears the "places match" prompt, since a choice has now been made.
        _draft.value = active.copy(chosen = place, problem = null)
    }

    /** Files the chosen place away under [name]. */
    fun save(name: String) = viewModelScope.launch {
        val active = _draft.value ?: return@launch
        // Nothing is saved until a place has been chosen, either by search or by the user.
        val place = active.chosen ?: return@launch
        _draft.value = active.copy(saving = true)

        val preset = container.destinations.save(name, place)
        // Closing the draft ends the add; the notice is set only after the write returns.
        _draft.value = null
        _message.value = "Saved ${preset.name}."
    }

    /** Forgets [preset]. */
    fun delete(preset: DestinationPreset) = viewModelScope.launch {
        container.destinations.delete(preset.id)

        _message.value = "Deleted ${preset.name}. Rides already compared against it keep their numbers."
    }
}
