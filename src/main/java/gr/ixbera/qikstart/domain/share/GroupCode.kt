package gr.ixbera.qikstart.domain.share

/**
 * Group codes: what two riders read to each other, then key in.
 *
 * The alphabet leaves out `0`, `O`, `1` and `I`, which are easily misread for one another.
 */
object GroupCode {

    /** The characters a code is made of. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

    /** Characters accepted in a typed code: the alphabet plus `L`. */
    private const val ACCEPTED = "23456789ABCDEFGHJKMNPQRSTUVWXYZL"

    /** Characters in a complete code. */
    const val LENGTH = 8

    /** Characters a code never contains, because they are easily misread. */
    private const val NEVER_IN_CODES = "0O1I"

    /** What the entry field tells the rider, in one line, underneath itself. */
    const val HINT = "Eight characters. Capitals and spaces do not matter" +
        " \u2014 a code never contains 0, O, 1 or I."

    /**
     * Upper-cases [raw] and drops whitespace, hyphens and underscores, so a code compares the same
     * however the rider typed it.
     */
    fun normalise(raw: String): String =
        raw.uppercase()
            .filterNot { it.isWhitespace() || it == '-' || it == '_' }

    /**
     * Whether [code] has the full length and only accepted characters.
     */
    fun isComplete(code: String): Boolean =
        code.length == LENGTH && code.all(ACCEPTED::contains)

    /**
     * What is wrong with [code], or `null` when it is fine.
     *
     * [requireComplete] also flags a non-empty code of the wrong length; with it off, a correct
     * prefix passes.
     */
    fun problem(code: String, requireComplete: Boolean = true): String? {
        val firstMisread = code.firstOrNull { it in NEVER_IN_CODES }
        if (firstMisread != null) {
            return "A code never contains 0, O, 1 or I \u2014 check it."
        }
        // Lowercase letters fail here, so a typed code is expected to have passed through
        // normalise first.
        if (code.any { it !in ACCEPTED }) {
            return "A code is only letters and digits."
        }
        // An empty code passes even with requireComplete, so a blank field shows no error. For
        // example, "ABC" is flagged only when requireComplete is on.
        if (requireComplete && code.isNotEmpty() && code.length != LENGTH) {
            return "A code is eight characters."
        }
        return null
    }
}
