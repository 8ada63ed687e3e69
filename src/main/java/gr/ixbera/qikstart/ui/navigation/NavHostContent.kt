package gr.ixbera.qikstart.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import gr.ixbera.qikstart.ui.screens.FuelScreen

// Content lambdas for the nav host — not part of the public API.
internal object NavHostContent {
    // Content of the nav host: the app scaffold.
    val appScaffold: @Composable () -> Unit = {
        AppScaffold()
    }

    // Content of the fuel destination.
    val fuelScreen: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FuelScreen()
    }
}
