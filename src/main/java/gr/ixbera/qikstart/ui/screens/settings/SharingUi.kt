package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.domain.share.ShareRetention

/** State for the Sharing sub-page: the upload cadence and an honest account of the link. */
data class SharingUi(
    val fastPublish: Boolean = false,
    /** Hours the room stays viewable after a ride stops, as shown in the copy. */
    val retentionHours: Int = ShareRetention.DEFAULT_HOURS,
)
