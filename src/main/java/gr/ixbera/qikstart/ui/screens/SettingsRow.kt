package gr.ixbera.qikstart.ui.screens

/**
 * One settings row: page, title, and summary.
 */
data class SettingsRow(
    val page: SettingsPage,
    val title: String,
    val summary: String,
)
