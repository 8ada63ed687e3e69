package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.ui.screens.SettingsViewModel

/**
 * Each call goes to cancelRestore on the view model held here.
 */
internal class DataSettingsScreenCancelRestoreAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelRestore()
    }
}
