package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.compare.DestinationPreset

internal class SelectedDestinationLookup : suspend (
    List<DestinationPreset>,
    String?
) -> DestinationPreset? {
    /**
     * A null or unmatched id falls back to the first preset; an empty list yields null.
     */
    override suspend operator fun invoke(presets: List<DestinationPreset>, selectedId: String?): DestinationPreset? =
        presets.find { it.id == selectedId } ?: presets.firstOrNull()
}
