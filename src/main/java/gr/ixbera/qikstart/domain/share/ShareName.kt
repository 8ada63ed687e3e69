package gr.ixbera.qikstart.domain.share

/**
 * The name a sharing run puts on its bike.
 */
object ShareName {

    /** Longest name that is shared. */
    const val MAX_LENGTH = 40

    /**
     * `make model` when both are given, otherwise the trimmed [fallbackName]; capped at
     * [MAX_LENGTH], and `null` when nothing is left.
     */
    fun compose(make: String?, model: String?, fallbackName: String?): String? {
        val trimmedMake = make?.trim().orEmpty()
        val trimmedModel = model?.trim().orEmpty()
        // Make alone or model alone is not used; either missing falls back to fallbackName.
        val composed = if (trimmedMake.isNotEmpty() && trimmedModel.isNotEmpty()) {
            "$trimmedMake $trimmedModel"
        } else {
            fallbackName?.trim().orEmpty()
        }

        // The empty check comes before truncation, so blank or whitespace-only inputs give null. A
        // 50-character name is cut to 40.
        return composed
            .ifEmpty { null }
            ?.take(MAX_LENGTH)
    }
}
