/*
 * Drives MainActivity under Robolectric to check first-launch onboarding, that each bottom tab
 * opens its screen, and that each Settings row opens its page. Each test writes the onboarding
 * flag before launching. Each step then waits up to 10 s for text to appear in the semantics tree
 * before it clicks or checks a selected tab.
 */
package gr.ixbera.qikstart.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.MainActivity
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.ui.screens.ONBOARDING_INTRO
import gr.ixbera.qikstart.ui.screens.ONBOARDING_START
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The empty rule sets no content of its own; it finds the composition that MainActivity builds
     * once ActivityScenario launches it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each read reaches the current test's Application and
     * its container.
     */
    private val settings get() = ApplicationProvider.getApplicationContext<QikStartApplication>().container.settings

    private fun launch(onboardingSeen: Boolean): ActivityScenario<MainActivity> {
        // Blocking here means the flag is stored before MainActivity starts and reads it.
        runBlocking { settings.setOnboardingSeen(onboardingSeen) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Substring matching over the unmerged tree also counts text inside a larger node; waitUntil
     * throws after 10 s.
     */
    private fun expect(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        expect(text)
        // Index 0 throws if the only matches are not clickable or contain the text only as a
        // substring.
        val node = rule.onAllNodes(hasText(text) and hasClickAction())[0]
        // Scrolling fails for a node outside a scrollable container; that failure is ignored so
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * A tab counts as open only when its labelled node is selected, not merely shown.
     */
    private fun expectTab(label: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun firstLaunchShowsOnboardingAndStartLeadsToTheRideTab() {
        launch(onboardingSeen = false).use {
            expect(ONBOARDING_INTRO)
            tap(ONBOARDING_START)
            expectTab("Ride")
            expect("START")
        }
        // Pressing the start button must have stored the onboarding flag.
        assertTrue(runBlocking { settings.onboardingSeen.first() })
        launch(onboardingSeen = true).use {
            expectTab("Ride")
            assertTrue(rule.onAllNodes(hasText(ONBOARDING_INTRO)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun eachTabOpensItsScreen() {
        launch(onboardingSeen = true).use {
            // Each pair is a tab label and text that its screen shows; Ride comes last, so the
            // loop also returns to the first tab.
            listOf(
                "Trips" to "No rides yet", "Service" to "Log a service", "Fuel" to "Top-ups",
                "Insights" to "Nothing to show yet", "Settings" to "Grouped by what it changes", "Ride" to "START",
            ).forEach { (tab, shows) ->
                tap(tab)
                expectTab(tab)
                expect(shows)
            }
        }
    }

    @Test
    fun eachSettingsPageOpensItsScreen() {
        launch(onboardingSeen = true).use {
            tap("Settings")
            listOf(
                "Riding" to "While riding", "Bike & Fuel" to "Odometer", "Sharing" to "Live sharing",
                "Destinations" to "The places you ride to often", "Notifications" to "Recording notification",
                "Data" to "What leaves this phone", "About" to "This build",
            ).forEach { (row, shows) ->
                tap(row)
                expect(shows)
                expectTab("Settings")
                // About also opens a walkthrough whose Skip must lead back to About before leaving
                // the page.
                if (row == "About") {
                    tap("How QikStart works")
                    expect("Skip")
                    tap("Skip")
                    expect("This build")
                }
                // Destinations labels its back control "BACK" and the other pages "← Back"; the
                // Settings list heading must reappear before the next row.
                tap(if (row == "Destinations") "BACK" else "← Back")
                expect("Grouped by what it changes")
            }
        }
    }
}
