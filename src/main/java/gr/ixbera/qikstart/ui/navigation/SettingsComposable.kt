package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.SettingsScreen

/**
 * Each callback is remembered per controller, so SettingsScreen keeps stable parameters. With
 * launchSingleTop, a second tap while a target is already on top reuses that entry instead of
 * pushing another. Destinations is the one target outside the settings/ route prefix.
 */
internal fun SettingsComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    SettingsScreen(
        onNavigateToRiding = remember(navController) {
            { navController.navigate("settings/riding") { launchSingleTop = true } }
        },
        onNavigateToBike = remember(navController) {
            { navController.navigate("settings/bike") { launchSingleTop = true } }
        },
        onNavigateToSharing = remember(navController) {
            { navController.navigate("settings/sharing") { launchSingleTop = true } }
        },
        onNavigateToDestinations = remember(navController) {
            { navController.navigate("destinations") { launchSingleTop = true } }
        },
        onNavigateToNotifications = remember(navController) {
            { navController.navigate("settings/notifications") { launchSingleTop = true } }
        },
        onNavigateToData = remember(navController) {
            { navController.navigate("settings/data") { launchSingleTop = true } }
        },
        onNavigateToAbout = remember(navController) {
            { navController.navigate("settings/about") { launchSingleTop = true } }
        },
    )
}
