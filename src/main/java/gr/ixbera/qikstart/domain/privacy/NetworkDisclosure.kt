package gr.ixbera.qikstart.domain.privacy

/**
 * The user-facing statements of what the app sends over the network.
 */
object NetworkDisclosure {
    /** The statement the Data page leads with. */
    const val LEAD =
        "Your rides are stored on this phone. Nothing about you or a ride is uploaded unless one of the things below is switched on — this is the whole list. The one request that happens on its own is the update check, and it carries the app's version number and nothing else."

    /** The statement that there is no account and no upload unless switched on. */
    const val NO_ACCOUNT =
        "There is no account, and nothing about your rides is uploaded unless you switch it on."

    /**
     * One entry per feature that puts data on the wire, closed by the line
     * stating that nothing else is sent.
     */
    val LINES: List<String> = listOf(
        "Update check (always on, every launch) — one unauthenticated request to the QikStart server asks which version is current and tells it this app's version number. Nothing about you or the ride is sent: no position, no name, no account. If a newer build exists the app offers a link, which opens in your browser; QikStart never downloads or installs anything itself.",
        "Weather card (off by default) — the phone's position, rounded to about a kilometre, goes to Open-Meteo for a forecast. No account, and no request at all until you switch it on in Settings > Riding.",
        "Sharing a ride, or joining one (off by default, chosen per ride) — your position and your bike's name go to the QikStart server, and anyone with the link or the eight-character code can watch them. The server deletes the ride's room 12 hours after you stop.",
        "Beat the car (off by default, chosen per ride) — when you press START, where you started and your destination go through the QikStart server to Google Routes. With the live estimate switched on, your latest position follows about once a minute.",
        "A saved destination — the address you type goes through the same server to Google Geocoding, which turns it into a pin you confirm on the map.",
        "The map — Google Maps draws the tiles, so it sees the stretch of map you are looking at, as in any app that uses Google's maps.",
        "Nothing else is sent. There is no account, no analytics and no crash reporting, and Android's own backup is switched off for QikStart — your rides are not copied to Google Drive, and a new phone starts empty unless you export a backup file and restore it.",
    )

    /** The short summary of what leaves the phone, naming the update check alongside the switchable features. */
    val SHORT =
        "What leaves the phone: the update check (the app's version number, every launch), the weather request (rounded position, off by default), a shared or joined ride, the car comparison's start point and destination, an address you save, and the Google Maps tiles. The Data page lists each one with the switch that turns it on."
}
