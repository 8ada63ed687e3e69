package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.ui.screens.SettingsViewModel

/**
 * Passes the toggled value unchanged to setAppLock.
 */
internal class DataSettingsScreenAppLockToggle(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAppLock(enabled)
    }
}
