package gr.ixbera.qikstart.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.ixbera.qikstart.domain.service.ServiceLogProblem
import java.time.LocalDate

// Small helpers that read and write the Compose state used by the service, visit and logging screens.

private fun setVisitDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value inside a composable subscribes it to later writes of this state.
 */
private fun readServiceState(state: State<ServiceUiState>): ServiceUiState = state.value

private fun readLogProblem(state: State<ServiceLogProblem?>): ServiceLogProblem? = state.value

private fun readSelectedId(state: State<Long?>): Long? = state.value

private fun setServiceMode(state: MutableState<ServiceMode>, value: ServiceMode) {
    state.value = value
}

private fun setLogDate(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

private fun setFirstLogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondLogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setThirdLogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFourthLogText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFifthLogText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Readers recompose only when value is replaced, so pass a new list instead of changing the one
 * already held.
 */
internal fun setLogTagList(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

/**
 * As with the tag list, pass a new set; changes made inside the current set are not seen as a
 * state change.
 */
internal fun setLogIdSet(state: MutableState<Set<Long>>, value: Set<Long>) {
    state.value = value
}

private fun visitDetailFlag(state: MutableState<Boolean>): Boolean = state.value
