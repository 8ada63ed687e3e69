/*
 * Runs MainActivity under Robolectric and taps through the Service and Fuel tabs by visible text,
 * as a rider would. The helpers find nodes by text or field label, wait up to 10 s for them to
 * appear, scroll where asked, then click or replace text. Every assertion therefore depends on the
 * exact wording and number formatting the screens show. setUp pins the default time zone and
 * clears service and fuel data, and tearDown restores the zone captured when the test instance was
 * built.
 */
package gr.ixbera.qikstart.servicebook

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.MainActivity
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.domain.service.ServiceLogProblem
import gr.ixbera.qikstart.domain.service.VisitDraft
import gr.ixbera.qikstart.ui.screens.dayText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone

/** The Service and Fuel tabs as a rider uses them, through the app's nav host. */
@RunWith(RobolectricTestRunner::class)
class ServiceAndFuelTabsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val container = ApplicationProvider.getApplicationContext<QikStartApplication>().container
    /**
     * Captured at construction, before setUp changes the default, so tearDown can put it back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // East of UTC, where a local midnight read as UTC falls on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"))
        runBlocking {
            // Marks onboarding as seen so the tabs can be reached.
            container.settings.setOnboardingSeen(true)
            // The database outlives a test in this JVM.
            container.serviceBook.deleteAll()
            container.reset.deleteAllFuel()
        }
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    @Test
    fun serviceVisitLoggedHeadsHistoryShowsDetailAndIsDeleted() {
        runBlocking {
            val vehicleId = container.vehicles.ensureActiveVehicle().id
            // 365 days before now in milliseconds, older than the visit this test logs.
            val yearAgo = System.currentTimeMillis() - 365L * 86_400_000
            // Seeds an older visit that must sit below the new one and still be listed after the
            // new one is deleted.
            container.serviceBook.saveVisit(VisitDraft(vehicleId, yearAgo, 9_000.0, "Old Garage", oneOffJobNames = listOf("Chain lube")))
        }
        tap("Service")
        tap("Log a service", scroll = true)
        // Nothing ticked: the form names the problem and will not save.
        waitFor(hasText("Engine oil"))
        // The problem is found by its text, so the screen must show NO_JOBS.message word for word.
        node(hasText(ServiceLogProblem.NO_JOBS.message)).performScrollTo()
        node(hasText("Save visit")).assertIsNotEnabled()

        // The picker opens on the form's day: OK keeps it.
        val today = LocalDate.now()
        tap("DATE", substring = true, scroll = true)
        tap("OK")
        waitFor(hasText(dayOf(today), substring = true))
        // The 15th of last month.
        tap("DATE", substring = true, scroll = true)
        rule.onNode(hasContentDescription("Change to previous month")).performClick()
        // Limiting the match to clickable nodes inside the dialog picks day 15 in the picker and
        // not other text containing 15.
        rule.onNode(hasText("15", substring = true) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        tap("OK")
        val visitDay = dayOf(today.minusMonths(1).withDayOfMonth(15))
        waitFor(hasText(visitDay, substring = true))

        type("Odometer km", "12345")
        type("Garage", "Moto Garage")
        tap("Engine oil", scroll = true)
        tap("Chain", scroll = true)
        type("Job not in your list", "Fork seals")
        tap("Add", scroll = true)
        // Three jobs are ticked: Engine oil, Chain and the added one-off.
        waitFor(hasText("3 of 13 ticked · the rest stay open"))
        node(hasText("Save visit")).assertIsEnabled()
        tap("Save visit", scroll = true)

        waitFor(hasText("Moto Garage · $visitDay", substring = true))
        // The first history line containing " · " is the new visit, so it sits above the year-old
        // one.
        rule.onAllNodes(hasText(" · ", substring = true)).onFirst().assert(hasText("Moto Garage", substring = true))
        // The visit's detail is opened through its job count.
        tap("3 jobs", substring = true)

        // The detail is headed by the odometer, grouped by thousands, and the garage.
        waitFor(hasText("12,345 km · Moto Garage"))
        listOf("Engine oil", "Chain", "Fork seals", visitDay).forEach { node(hasText(it)).assertExists() }
        tap("Delete visit", scroll = true)
        tap("Delete")
        // Waits until no node mentions the deleted visit's garage, then checks that the older
        // visit is still there.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Moto Garage", substring = true)).fetchSemanticsNodes().isEmpty() }
        node(hasText("Old Garage", substring = true)).assertExists()
    }

    @Test
    fun dueNextLineOpensBikeAndFuel() {
        tap("Service")
        // Tapping the empty due-next line leads to the Bike & Fuel screen.
        tap("Nothing due. The service lines live under Settings > Bike & Fuel.", scroll = true)
        waitFor(hasText("Save odometer reading"))
    }

    @Test
    fun fillUpsListedMeasuredAndOneDeleted() {
        tap("Fuel")
        addFill("10000", "10", "2")
        addFill("10500", "35", "2")
        // 35 L over the 500 km between the two full tanks.
        waitFor(hasText("7.0"))
        node(hasText("10.00 L at 2.000 - odometer 10000 km - full tank")).assertExists()
        node(hasText("35.00 L at 2.000 - odometer 10500 km - full tank")).assertExists()
        node(hasText("2 top-ups")).assertExists()

        // The first Delete on the list removes the 35 L fill, so the newer fill is listed first.
        // With one fill left, no consumption figure is shown.
        rule.onAllNodes(hasText("Delete")).onFirst().performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Delete")).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasText("35.00 L", substring = true)).assertDoesNotExist()
        rule.onNode(hasText("7.0")).assertDoesNotExist()
    }

    @Test
    fun unreadableNumberIsRefused() {
        tap("Fuel")
        tap("Add", scroll = true)
        type("Odometer (km)", "10000")
        // "ten" is not a number, so Save stays disabled until a number replaces it.
        type("Litres", "ten")
        type("Price per litre", "2")
        node(hasText("Save")).assertIsNotEnabled()
        type("Litres", "10")
        node(hasText("Save")).assertIsEnabled()
    }

    /**
     * Takes the day's local midnight in the default zone as epoch ms and formats it with the
     * screen's own dayText, so the expected text matches the UI. In Athens that midnight falls on
     * the previous day in UTC.
     */
    private fun dayOf(date: LocalDate) = dayText(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())

    private fun addFill(odometer: String, litres: String, price: String) {
        tap("Add", scroll = true)
        type("Odometer (km)", odometer)
        type("Litres", litres)
        type("Price per litre", price)
        tap("Save", scroll = true)
        waitFor(hasText("odometer $odometer km", substring = true))
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the matcher first, so a slow screen shows up as a timeout rather than a missing
     * node.
     */
    private fun node(matcher: SemanticsMatcher) = rule.onNode(matcher).also { waitFor(matcher) }

    private fun tap(text: String, substring: Boolean = false, scroll: Boolean = false) {
        // Requiring a click action keeps the match off static text with the same words.
        val button = node(hasText(text, substring) and hasClickAction())
        if (scroll) button.performScrollTo()
        button.performClick()
        // waitForIdle lets the UI settle after the click before the next step.
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        // The field is found as an editable node whose text includes its label.
        node(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
    }
}
