package gr.ixbera.qikstart.data.update

import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The release metadata [UpdateChecker] reads from the latest-release endpoint. Unknown JSON keys are ignored.
 *
 * [versionCode], [versionName] and [url] are required; [sha256], [sizeBytes], [notes] and [publishedAt] are
 * defaulted so a payload without them still parses.
 */
@Serializable
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String = "",
    val sizeBytes: Long = 0L,
    val notes: String = "",
    val publishedAt: String = "",
) {

    /**
     * The release note as a single line: whitespace runs collapsed to one space, trimmed, and capped at
     * [NOTE_MAX_CHARS] characters.
     */
    val noteLine: String
        get() = notes.replace("""\s+""".toRegex(), " ").trim().take(NOTE_MAX_CHARS)

    companion object {
        // Ignoring unknown keys lets the endpoint add fields without making this parser reject the
        // body.
        private val json = Json { ignoreUnknownKeys = true }

        /** Length cap for [noteLine]. */
        const val NOTE_MAX_CHARS = 120

        /**
         * Parse a release body; null when it is empty or malformed, misses `versionCode`/`versionName`, has a
         * non-positive code or a blank name, or carries an unusable download URL.
         */
        fun fromJson(body: String): LatestRelease? {
            // A malformed body, a missing required key or a wrong type throws during decoding;
            // runCatching turns that into null.
            val release = runCatching { json.decodeFromString(serializer(), body) }.getOrNull() ?: return null
            // Decoding accepts zero, negative codes and blank names, so these are rejected here.
            if (release.versionCode <= 0 || release.versionName.isBlank()) return null
            if (!isUsableUrl(release.url)) return null
            return release
        }

        /**
         * The download URL must be `https`, have a non-blank host and no embedded userinfo; an unparseable
         * string is rejected.
         */
        fun isUsableUrl(url: String): Boolean = runCatching {
            // Whitespace is trimmed only for this check; the returned release keeps [url] as
            // received. An unparseable string throws here and becomes false.
            val uri = URI(url.trim())
            // A relative URI has a null scheme, which compares false here rather than throwing.
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host != null &&
                uri.host.isNotBlank() &&
                uri.userInfo == null
        }.getOrDefault(false)
    }
}
