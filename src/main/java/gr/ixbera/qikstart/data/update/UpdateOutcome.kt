package gr.ixbera.qikstart.data.update

/**
 * The result of an update check. UI strings come from [words].
 */
sealed interface UpdateOutcome {

    /** A newer build exists; [release] describes it. */
    data class Available(val release: LatestRelease) : UpdateOutcome

    /** No newer build, or the server's versionCode is not higher than the installed one. */
    data object UpToDate : UpdateOutcome

    /** No release information could be had. */
    data object Unreachable : UpdateOutcome

    /**
     * A short user-facing sentence describing this outcome.
     */
    fun words(installedVersionName: String): String = when (this) {
        is Available -> "QikStart ${release.versionName} is available — the download page has it."
        // UpToDate names the installed build, not the server's, since the server's may be equal or
        // older.
        UpToDate -> "You are up to date — this is QikStart $installedVersionName."
        // Unreachable also covers any failed lookup, so the text tells users their ride data is
        // unaffected.
        Unreachable -> "Could not reach the update server. Nothing is wrong with your rides; try again later."
    }
}
