package gr.ixbera.qikstart.ui.screens

/** The views of the service screen. */
internal sealed interface ServiceMode {
    data object Log : ServiceMode

    data object History : ServiceMode

    /**
     * Equality follows visitId, so two Details match only for the same visit.
     */
    data class Detail(val visitId: Long) : ServiceMode
}
