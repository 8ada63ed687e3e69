/*
 * Builds the navigation content for the bike fuel settings screen, whose back action pops the
 * current entry off the shared back stack.
 */
package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import gr.ixbera.qikstart.ui.screens.settings.BikeFuelSettingsScreen

/**
 * The returned lambda runs inside the destination's animated scope; remember(navController) keeps
 * the same onBack instance across recompositions.
 */
internal fun BikeFuelSettingsComposable(
    navController: NavHostController,
): @Composable AnimatedContentScope.(backStackEntry: NavBackStackEntry) -> Unit = {
    BikeFuelSettingsScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}
