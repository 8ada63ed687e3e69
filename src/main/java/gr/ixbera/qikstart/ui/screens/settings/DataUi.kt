package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.data.repository.DataSummary
import gr.ixbera.qikstart.ui.screens.RestorePreview

/** State for the Data sub-page: the stored counts, export, restore, reset and the app lock. */
data class DataUi(
    val summary: DataSummary = DataSummary(0, 0, 0),
    val exportMessage: String? = null,
    /** A backup read and awaiting confirmation, or null. */
    val restore: RestorePreview? = null,
    val restoreMessage: String? = null,
    val resetMessage: String? = null,
    val appLock: Boolean = false,
    /** Whether this phone has a lock to ask for; null while that is not yet known. */
    val lockAvailable: Boolean? = null,
    val lockUnavailableReason: String? = null,
)
