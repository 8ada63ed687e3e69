package gr.ixbera.qikstart.data.update

/**
 * Fetches the latest-release metadata, or null if there is none, it is unreachable, or it fails the safety
 * rules of [LatestRelease.fromJson].
 */
interface LatestReleaseSource {

    /**
     * Suspends; a failure yields null instead of throwing.
     */
    suspend fun fetch(): LatestRelease?
}
