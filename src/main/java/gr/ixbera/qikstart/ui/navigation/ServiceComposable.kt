package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.ServiceScreen

internal fun ServiceComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    ServiceScreen(
        remember(navController) {
            {
                // Same route string as the settings screen's bike entry; launchSingleTop keeps
                // repeated taps from stacking duplicate copies of it.
                navController.navigate("settings/bike") { launchSingleTop = true }
            }
        },
    )
}
