/*
 * Builds the navigation content for the service screen, passing one callback that opens the bike
 * settings route.
 */
package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.ServiceScreen

/**
 * The callback goes to ServiceScreen as its first positional argument and is remembered per
 * navController, so recomposition reuses the same instance; only a new controller creates a new
 * one.
 */
internal fun ServiceComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    ServiceScreen(
        remember(navController) {
            {
                // launchSingleTop keeps repeated taps from stacking duplicate copies of it.
                navController.navigate(Destination.SETTINGS_BIKE_ROUTE) { launchSingleTop = true }
            }
        },
    )
}
