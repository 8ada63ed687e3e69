package gr.ixbera.qikstart.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.ui.graphics.vector.ImageVector

/** Top-level tabs. The five bottom-nav tabs plus a Settings tab. */
enum class Destination(val route: String, val label: String, val icon: ImageVector) {
    RECORD("record", "Ride", Icons.Filled.Speed),
    TRIPS("trips", "Trips", Icons.Filled.Route),
    SERVICE("service", "Service", Icons.Filled.Build),
    FUEL("fuel", "Fuel", Icons.Filled.LocalGasStation),
    INSIGHTS("insights", "Insights", Icons.Filled.BarChart),
    SETTINGS("settings", "Settings", Icons.Filled.Settings),
    ;

    companion object {
        /**
         * Fallback tab for a null route and for any route that matches nothing below.
         */
        val START = RECORD

        /** Arg-less route kept out of [Destination] (which drives the bottom nav); selects SETTINGS on the tab. */
        const val DESTINATIONS_ROUTE = "destinations"

        /** The riding settings sub-page (selects SETTINGS on the tab). */
        const val SETTINGS_RIDING_ROUTE = "settings/riding"

        /** The bike sub-page (selects SETTINGS on the tab). */
        const val SETTINGS_BIKE_ROUTE = "settings/bike"

        /** The sharing sub-page (selects SETTINGS on the tab). */
        const val SETTINGS_SHARING_ROUTE = "settings/sharing"

        // The grouped Settings sub-pages (routed under a `settings/` prefix so they select SETTINGS, not RECORD).
        const val SETTINGS_NOTIFICATIONS_ROUTE = "settings/notifications"
        const val SETTINGS_DATA_ROUTE = "settings/data"
        const val SETTINGS_HOW_IT_WORKS_ROUTE = "settings/how-it-works"
        const val SETTINGS_ABOUT_ROUTE = "settings/about"

        /** Route prefix for every Settings sub-page, so [fromRoute] keeps them under the Settings tab. */
        const val SETTINGS_PAGES_PREFIX = "settings/"

        /** A single trip's detail screen; its path carries the trip id. */
        const val TRIP_DETAIL_ROUTE = "trip/{tripId}"
        /**
         * Must equal the placeholder name inside TRIP_DETAIL_ROUTE, or the id argument won't
         * resolve.
         */
        const val TRIP_DETAIL_ARG = "tripId"
        const val TRIP_DETAIL_PREFIX = "trip/"

        /**
         * For example, tripDetail(42) gives "trip/42".
         */
        fun tripDetail(tripId: Long): String = "$TRIP_DETAIL_PREFIX$tripId"

        /** Maps the current back-stack route back to its top-level [Destination], so the bottom
         *  bar can highlight the Trips tab on a trip-detail screen (or Settings on its sub-pages). */
        fun fromRoute(route: String?): Destination = when {
            route == null -> START
            // The trailing slash keeps the "trips" tab route from matching here, while "trip/42"
            // and the "trip/{tripId}" template both map to TRIPS.
            route.startsWith(TRIP_DETAIL_PREFIX) -> TRIPS
            route == DESTINATIONS_ROUTE -> SETTINGS
            // Plain "settings" has no slash, so the entries lookup below matches it instead.
            route.startsWith(SETTINGS_PAGES_PREFIX) -> SETTINGS
            else -> entries.firstOrNull { it.route == route } ?: START
        }
    }
}
