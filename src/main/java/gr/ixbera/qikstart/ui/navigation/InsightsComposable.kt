/*
 * Builds the navigation content for the insights screen, whose trip callback opens that trip's
 * detail destination.
 */
package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.InsightsScreen

/**
 * Each call to onOpenTrip takes a trip id, builds its route through Destination.tripDetail and
 * navigates there; remember keeps one callback per navController.
 */
internal fun InsightsComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    InsightsScreen(
        onOpenTrip = remember(navController) {
            { id -> navController.navigate(Destination.tripDetail(id)) }
        },
    )
}
