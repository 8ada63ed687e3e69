package gr.ixbera.qikstart.domain.share

/**
 * The viewer URL, checked and built in one place so that "is this id worth showing" and "what URL
 * is it" cannot disagree.
 */
object ShareLink {

    /** The origin the app builds viewer URLs from. */
    const val BASE = "https://viewer.example"

    /** Length of a room id: 32 lowercase hex characters. */
    const val ROOM_ID_LENGTH = 32

    /**
     * Anchored and lowercase-only, so uppercase hex or 31 or 33 characters are rejected.
     */
    private val HEX_32 = Regex("^[0-9a-f]{$ROOM_ID_LENGTH}$")

    /** Whether [roomId] is a well-formed room id. */
    fun isRoomId(roomId: String?): Boolean = roomId != null && HEX_32.matches(roomId)

    /**
     * The viewer URL for [roomId], or `null` when it is not a valid room id.
     */
    fun viewerUrl(roomId: String?): String? = roomId?.takeIf(ShareLink::isRoomId)?.let { "$BASE/r/$it" }
}
