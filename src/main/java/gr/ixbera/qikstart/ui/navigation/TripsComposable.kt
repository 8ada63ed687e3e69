/*
 * Builds the navigation content for the trips list, whose item callback opens the tapped trip's
 * detail destination.
 */
package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.TripsScreen

/**
 * onTripClick takes a trip id and navigates to the route that Destination.tripDetail builds for
 * it; remember keeps one callback per navController.
 */
internal fun TripsComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    TripsScreen(
        onTripClick = remember(navController) {
            { id -> navController.navigate(Destination.tripDetail(id)) }
        },
    )
}
