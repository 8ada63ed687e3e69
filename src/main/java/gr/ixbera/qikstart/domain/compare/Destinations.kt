/*
 * Orders saved destinations so the most recently used come first.
 */
package gr.ixbera.qikstart.domain.compare

/**
 * Presets with equal lastUsedAt, such as never-used ones at 0, are ordered by name descending, so
 * "Zoo" comes before "Airport".
 */
fun List<DestinationPreset>.mostRecentFirst(): List<DestinationPreset> =
    sortedWith(compareByDescending<DestinationPreset> { it.lastUsedAt }.thenByDescending { it.name })
