package gr.ixbera.qikstart.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.ui.screens.DestinationsScreen
import gr.ixbera.qikstart.ui.screens.OnboardingGate
import gr.ixbera.qikstart.ui.screens.OnboardingScreen
import gr.ixbera.qikstart.ui.screens.RecordScreen
import gr.ixbera.qikstart.ui.screens.TripDetailScreen
import gr.ixbera.qikstart.ui.screens.rememberFirstRidePermissions
import gr.ixbera.qikstart.ui.screens.settings.AboutSettingsScreen
import gr.ixbera.qikstart.ui.screens.settings.DataSettingsScreen
import gr.ixbera.qikstart.ui.screens.settings.NotificationsSettingsScreen
import kotlinx.coroutines.launch

/**
 * The app's root: onboarding until it has been seen once (the flag is null while the store is
 * still being read), then the tabbed scaffold.
 */
@Composable
fun QikStartNavHost() {
    val settings = (LocalContext.current.applicationContext as QikStartApplication).container.settings
    val onboardingDone by settings.onboardingSeen.collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()
    OnboardingGate(
        onboardingDone = onboardingDone,
        onStart = { scope.launch { settings.setOnboardingSeen(true) } },
        permissions = rememberFirstRidePermissions(),
        app = NavHostContent.appScaffold,
    )
}

/** The bottom bar over [Destination.entries] and every route [Destination] names. */
@Composable
fun AppScaffold() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val selected = Destination.fromRoute(backStackEntry?.destination?.route)
    val back: () -> Unit = { navController.popBackStack() }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Destination.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selected,
                        onClick = {
                            navController.navigate(tab.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label, maxLines = 1, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = Destination.START.route, modifier = Modifier.padding(padding)) {
            composable(Destination.RECORD.route) {
                RecordScreen(onOpenDestinations = {
                    navController.navigate(Destination.DESTINATIONS_ROUTE) { launchSingleTop = true }
                })
            }
            composable(Destination.TRIPS.route, content = TripsComposable(navController))
            composable(Destination.SERVICE.route, content = ServiceComposable(navController))
            composable(Destination.FUEL.route, content = NavHostContent.fuelScreen)
            composable(Destination.INSIGHTS.route, content = InsightsComposable(navController))
            composable(Destination.SETTINGS.route, content = SettingsComposable(navController))
            composable(
                Destination.TRIP_DETAIL_ROUTE,
                arguments = listOf(navArgument(Destination.TRIP_DETAIL_ARG) { type = NavType.LongType }),
            ) { entry ->
                TripDetailScreen(entry.arguments?.getLong(Destination.TRIP_DETAIL_ARG) ?: 0L, onBack = back)
            }
            composable(Destination.DESTINATIONS_ROUTE) { DestinationsScreen(onBack = back) }
            composable(Destination.SETTINGS_RIDING_ROUTE, content = RidingSettingsComposable(navController))
            composable(Destination.SETTINGS_BIKE_ROUTE, content = BikeFuelSettingsComposable(navController))
            composable(Destination.SETTINGS_SHARING_ROUTE, content = SharingSettingsComposable(navController))
            composable(Destination.SETTINGS_NOTIFICATIONS_ROUTE) { NotificationsSettingsScreen(onBack = back) }
            composable(Destination.SETTINGS_DATA_ROUTE) { DataSettingsScreen(onBack = back) }
            // The onboarding text again, reached from About; Skip and Start both return.
            composable(Destination.SETTINGS_HOW_IT_WORKS_ROUTE) { OnboardingScreen(onStart = back, onSkip = back) }
            composable(Destination.SETTINGS_ABOUT_ROUTE) {
                AboutSettingsScreen(onBack = back, onOpenHowItWorks = {
                    navController.navigate(Destination.SETTINGS_HOW_IT_WORKS_ROUTE) { launchSingleTop = true }
                })
            }
        }
    }
}
