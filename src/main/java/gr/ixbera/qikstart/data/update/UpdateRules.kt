package gr.ixbera.qikstart.data.update

/**
 * The update decision, with no plumbing around it — no network, no build
 * config, no Android.
 *
 * Releases are compared by [LatestRelease.versionCode], never by name. A
 * release that is not newer than what is installed reads as
 * [UpdateOutcome.UpToDate]; a missing release reads as
 * [UpdateOutcome.Unreachable].
 */
object UpdateRules {

    fun decide(currentVersionCode: Int, release: LatestRelease?): UpdateOutcome =
        when {
            // Checked first so release is non-null in the branch below.
            release == null -> UpdateOutcome.Unreachable
            // Strictly greater: an equal versionCode, or a lower one (server 41, installed 42),
            // reads as UpToDate.
            release.versionCode > currentVersionCode -> UpdateOutcome.Available(release)
            else -> UpdateOutcome.UpToDate
        }
}
