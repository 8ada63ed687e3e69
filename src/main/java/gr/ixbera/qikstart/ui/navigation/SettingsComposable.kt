/*
 * Builds the navigation content for the settings hub. It turns each of the screen's seven entry
 * callbacks into a navigation to one route taken from Destination, so that screen holds no
 * navigation logic of its own.
 */
package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.SettingsScreen

/**
 * Each callback is remembered per navController, so recompositions pass the same instances. Each
 * one uses launchSingleTop: if its route is already the top entry, tapping again adds no duplicate
 * copy. Pressing back from a sub-screen returns here.
 */
internal fun SettingsComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    SettingsScreen(
        onRiding = remember(navController) {
            { navController.navigate(Destination.SETTINGS_RIDING_ROUTE) { launchSingleTop = true } }
        },
        onBike = remember(navController) {
            { navController.navigate(Destination.SETTINGS_BIKE_ROUTE) { launchSingleTop = true } }
        },
        onSharing = remember(navController) {
            { navController.navigate(Destination.SETTINGS_SHARING_ROUTE) { launchSingleTop = true } }
        },
        onDestinations = remember(navController) {
            { navController.navigate(Destination.DESTINATIONS_ROUTE) { launchSingleTop = true } }
        },
        onNotifications = remember(navController) {
            { navController.navigate(Destination.SETTINGS_NOTIFICATIONS_ROUTE) { launchSingleTop = true } }
        },
        onData = remember(navController) {
            { navController.navigate(Destination.SETTINGS_DATA_ROUTE) { launchSingleTop = true } }
        },
        onAbout = remember(navController) {
            { navController.navigate(Destination.SETTINGS_ABOUT_ROUTE) { launchSingleTop = true } }
        },
    )
}
