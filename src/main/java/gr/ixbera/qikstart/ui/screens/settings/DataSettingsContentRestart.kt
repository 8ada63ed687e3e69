package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.runtime.Composer

/** Recomposition entry for the data settings content, holding the arguments it was last called with. */
class DataSettingsContentRestart(
    val ui: DataUi,
    val onExport: () -> Unit,
    val onRestore: () -> Unit,
    val onConfirmRestore: () -> Unit,
    val onCancelRestore: () -> Unit,
    val onDeleteRides: () -> Unit,
    val onDeleteFuel: () -> Unit,
    val onBack: () -> Unit,
    val onAppLockChange: (Boolean) -> Unit,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Any? {
    /**
     * Replays the stored arguments with the composer and flags given at recomposition; changed and
     * default stay the values captured when this entry was built.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return restartDataSettingsContent(ui, onExport, onRestore, onConfirmRestore, onCancelRestore, onDeleteRides, onDeleteFuel, onBack, onAppLockChange, changed, default, composer, changedFlags)
    }
}
