package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.ui.screens.SettingsViewModel

/**
 * Each call goes to confirmRestore on the view model held here.
 */
internal class DataSettingsScreenRestoreAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRestore()
    }
}
