/*
 * Reaches each Settings page the way a rider would and checks both what the page shows and what
 * settings, the service book and the database hold afterwards. `page` launches MainActivity, taps
 * the Settings tab and a row, runs the test block with the scenario as receiver, then closes it.
 * Nodes are found by their visible text through `node`, `tap`, `type` and `field`, each of which
 * waits for the text first. `ride` and `fuel` seed the database straight through the container's
 * repositories. `start` and `restoreDefaults` clear or reset what the tests depend on, since both
 * the database and the settings outlive a single test in this JVM.
 */
package gr.ixbera.qikstart.ui.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.MainActivity
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.recording.AxisStats
import gr.ixbera.qikstart.domain.recording.MotionBucket
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.share.PublishCadence
import gr.ixbera.qikstart.stubs.ReleaseServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Settings pages as a rider reaches them: the Settings tab, a row, the page. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<QikStartApplication>()
    private val container get() = app.container
    private val settings get() = container.settings

    @Before
    fun start() = runBlocking {
        // A phone has one Application per process; Robolectric makes one per test, and the shared
        // AndroidViewModelFactory would hand every later test's view models the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // With onboarding marked seen, launch lands on the tabs. With the app lock off, the Data
        // page opens without unlocking; the app-lock test turns the lock back on after this runs.
        settings.setOnboardingSeen(true)
        settings.setAppLock(false)
        // Counts such as "Deleted 1 ride." and "0 rides here become 1 ride" hold only when the
        // tests start with no rides or top-ups.
        container.reset.deleteAllRides()
        container.reset.deleteAllFuel()
        // runBlocking returns its last expression, and JUnit runs only void @Before methods, so
        // this block ends in Unit.
        Unit
    }

    /** The settings outlive a test in this JVM: put back what these tests change. */
    @After
    fun restoreDefaults() = runBlocking {
        // The Riding test turns four of these switches on and the app-lock test turns the lock on;
        // each is set back to off.
        listOf(settings::setIndicatorEnabled, settings::setKeepScreenOn, settings::setLiveCarEstimate, settings::setWeatherEnabled, settings::setAppLock)
            .forEach { it(false) }
        // Default-constructed configs are the values put back.
        settings.setAutoEndConfig(AutoEndConfig())
        settings.setScoringConfig(RideScoring.ScoringConfig())
        settings.setPillionNames(emptyList())
    }

    /**
     * Each call is a fresh launch, so a page reads its values again from storage; `use` closes the
     * activity once the block returns its value.
     */
    private fun <T> page(row: String, block: ActivityScenario<MainActivity>.() -> T): T =
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Settings")
            tap(row)
            it.block()
        }

    private fun expect(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Exact-text clickable matches are preferred, and any exact-text match is the fallback. A
     * negative index counts from the end: with three matches, -1 selects index 2, the last one.
     */
    private fun node(text: String, index: Int = 0): SemanticsNodeInteraction {
        expect(text)
        val clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        val all = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else rule.onAllNodes(hasText(text))
        // Scrolling is attempted and its failure ignored, as it fails for nodes outside a
        // scrollable container.
        return all[if (index < 0) all.fetchSemanticsNodes().size + index else index].also { runCatching { it.performScrollTo() } }
    }

    private fun tap(text: String, index: Int = 0) {
        // waitForIdle lets the click's recomposition and state changes finish before the next step
        // looks for text.
        node(text, index).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, value: String) {
        // The field is the editable node whose text includes the label; replacement overwrites
        // whatever value it held.
        expect(label)
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
            .also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
    }

    /**
     * Reads the field's EditableText, its current value rather than its label, so a reopened page
     * can be checked against what was loaded back.
     */
    private fun field(label: String) =
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text

    /**
     * Builds a finished trip of `buckets` one-second samples for the active vehicle.
     */
    private fun ride(startMs: Long, buckets: Int = 2) = runBlocking {
        val vehicleId = container.vehicles.ensureActiveVehicle().id
        val id = container.trips.startOpenTrip(vehicleId, startMs)
        repeat(buckets) { i ->
            val t = startMs + i * 1_000L
            // The first argument is -4 at i = 0, 3, 6 and 9 when buckets = 12, and 1 otherwise.
            val surge = AxisStats(if (i % 3 == 0) -4f else 1f, 1f, 0.2f)
            val still = AxisStats(0f, 0f, 0.1f)
            // Each point lies 1e-4 degrees further north, and the speed cycles through 10, 13, 16
            // and 19.
            container.trips.addPoint(id, t, 37.9 + i * 1e-4, 23.7, 10f + (i % 4) * 3f)
            container.trips.addMotionSample(id, MotionBucket(t, 50, 0, still, surge, AxisStats(9.8f, 9.8f, 0.1f), still, still, still))
        }
        // The end time is start plus one second per bucket; the remaining figures are fixed.
        container.trips.finalise(id, startMs + buckets * 1_000L, 2_000.0, buckets.toLong(), 0, 50.0, 30.0)
    }

    private fun fuel() = runBlocking {
        val vehicleId = container.vehicles.ensureActiveVehicle().id
        // One top-up for the active vehicle; 10 litres at 1.9 each matches the total of 19.0.
        container.fuel.add(FuelEntryEntity(vehicleId = vehicleId, filledAtEpochMs = 1_700_000_000_000, odometerKm = 1000.0, litres = 10.0, pricePerLitre = 1.9, totalCost = 19.0))
    }

    @Test
    fun ridingSettingsAreSavedShownAgainAndStored() {
        // Each switch starts off, because restoreDefaults turned it off, so a single tap turns it
        // on.
        val toggles = listOf("Tick while recording", "Keep the screen on", "Show Google's live estimate while riding", "Show the weather card")
        page("Riding") {
            toggles.forEach { tap(it) }
            // Entered in minutes and stored in seconds: 20 becomes 1200 in the assertion below.
            type("Stopped for (minutes)", "20")
            type("Away from start (metres)", "300")
            type("Undo window (seconds)", "45")
            // The page has three Save buttons, for auto-end, pillion names and scoring, picked by
            // their order in the tree.
            tap("Save", 0)
            // The leading space, blank line and repeated name are expected to come back as just
            // Ann and Bo.
            type("One name per line", "Ann\n Bo\n\nAnn")
            tap("Save", 1)
            // The comma decimal is expected to be shown back as "2.5", and 150 as "150.0".
            type("Hard braking above", "2,5")
            type("Abruptness half-marks at", "150")
            tap("Save", 2)
            // Leaving and reopening the page makes the fields show stored values rather than the
            // typed text.
            tap("← Back")
            tap("Riding")
            expect(toggles[0])
            // The page's first four switches are these toggles.
            rule.onAllNodes(isToggleable()).fetchSemanticsNodes().take(4).forEach {
                assertEquals(ToggleableState.On, it.config[SemanticsProperties.ToggleableState])
            }
            // Shortened labels still match, because `field` matches labels as substrings.
            assertEquals(listOf("20", "300", "45", "Ann\nBo", "2.5", "150.0"), listOf("Stopped for", "Away from start", "Undo window", "One name per line", "Hard braking above", "Abruptness half-marks").map(::field))
        }
        // Read after the scenario closes, straight from settings, so saving does not depend on the
        // page staying open.
        runBlocking {
            assertEquals(listOf(true, true, true, true), listOf(settings.indicatorEnabledNow(), settings.keepScreenOnNow(), settings.liveCarEstimateNow(), settings.weatherEnabledNow()))
            assertEquals(AutoEndConfig(1200, 300, 45), settings.autoEndConfig.first())
            assertEquals(listOf("Ann", "Bo"), settings.pillionNamesNow())
            assertEquals(2.5, settings.scoringConfigNow().brakingThresholdMps2, 0.0)
            assertEquals(150.0, settings.scoringConfigNow().abruptnessHalfMarkRate, 0.0)
        }
    }

    @Test
    fun calibrationOverStoredRidesShowsItsVerdictAndApplyRetunes() {
        // Ten rides one hour apart, each with 12 samples, are what the expected "10 solo ride(s)"
        // verdict counts.
        repeat(10) { ride(1_700_000_000_000 + it * 3_600_000L, buckets = 12) }
        val before = runBlocking { settings.scoringConfigNow() }
        page("Riding") {
            tap("Run calibration")
            expect("10 solo ride(s), mount stable")
            expect("The pillion baseline needs")
            tap("Apply to scoring")
            // Idling the main looper lets the apply step's posted work run; the wait ends once the
            // stored config differs from the one read before.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { settings.scoringConfigNow() } != before }
        }
        assertNotEquals(before, runBlocking { settings.scoringConfigNow() })
    }

    @Test
    fun bikeAndFuelSavesTheBikeAnOdometerReadingAndAnInterval() {
        page("Bike & Fuel") {
            type("Name", "Tenere")
            // Save index 0 belongs to the bike name.
            tap("Save", 0)
            type("From the clock (km)", "12345")
            tap("Save odometer reading")
            expect("read on")
            // Index 0 picks the first "Set interval" row. The interval editor it opens adds
            // another Save, which -1 then picks as the last one.
            tap("Set interval", 0)
            type("Every (km)", "6000")
            tap("Save", -1)
            // The interval is shown with a grouping separator, as 6,000.
            expect("every 6,000 km")
            tap("← Back")
            expect("Tenere")
        }
        runBlocking {
            assertEquals("Tenere", container.vehicles.active()?.name)
            // The reading just saved must be the highest among all stored readings.
            assertEquals(12345.0, container.serviceBook.readingsOnce().maxOf { it.readingKm }, 0.0)
            assertTrue(container.serviceBook.itemsOnce().any { it.intervalKm == 6000 })
        }
    }

    @Test
    fun sharingCadenceSwitch() {
        page("Sharing") {
            expect("Cadence: every 15 seconds")
            // The same switch is tapped twice: once to go from 15 s to 5 s (FAST), then back to 15
            // s (NORMAL).
            tap("Update every 5 seconds")
            expect("Cadence: every 5 seconds")
            assertEquals(PublishCadence.FAST, runBlocking { settings.publishCadenceNow() })
            tap("Update every 5 seconds")
            expect("Cadence: every 15 seconds")
        }
        assertEquals(PublishCadence.NORMAL, runBlocking { settings.publishCadenceNow() })
    }

    @Test
    fun exportWritesTheFilesAndItsBackupIsInspectedAndRestored() {
        ride(1_700_000_000_000)
        fuel()
        page("Data") {
            tap("Export data…")
            // The page reports seven files; the test checks that three named ones are among those
            // shared.
            expect("7 files written to")
            lateinit var activity: Activity
            onActivity { activity = it }
            // The next started activity is the share chooser, whose wrapped intent carries the
            // exported files' URIs in EXTRA_STREAM.
            val chooser = shadowOf(activity).nextStartedActivity
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { it.lastPathSegment }
            assertTrue(shared.containsAll(listOf("qikstart-trips.csv", "qikstart-fuel.csv", "qikstart-backup.json")))
            // The backup is found by walking the exports folder under the cache directory.
            val backup = File(app.cacheDir, "exports").walk().first { it.name == "qikstart-backup.json" }
            // The copy gives the picker a file URI in the files directory, alongside a text file
            // that is not a backup.
            val kept = File(app.filesDir, "backup.json").also { backup.copyTo(it, overwrite = true) }
            val junk = File(app.filesDir, "notes.txt").apply { writeText("not a backup") }

            // Taps the chooser button, takes the ACTION_OPEN_DOCUMENT request it started, and
            // answers it with RESULT_OK and the file's URI, as a document picker would.
            fun choose(file: File) {
                tap("Choose a backup file")
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                rule.waitForIdle()
            }
            choose(junk)
            expect("That file could not be read")
            // With rides deleted, the preview compares 0 stored rides against the backup's single
            // seeded ride.
            runBlocking { container.reset.deleteAllRides() }
            choose(kept)
            expect("This file holds:")
            expect("0 rides here become 1 ride")
            tap("Restore")
            expect("Restored 1 ride, 1 top-up and the settings")
        }
        assertEquals(1, runBlocking { container.reset.summary().rides })
    }

    @Test
    fun deleteAllRidesKeepsFuelAndDeleteAllFuelKeepsRides() {
        ride(1_700_000_000_000)
        fuel()
        page("Data") {
            tap("Delete all rides")
            // Confirming adds a second "Delete" node; -1 picks the last of them.
            tap("Delete", -1)
            expect("Deleted 1 ride.")
            // The fuel entry survives deleting rides.
            expect("1 fuel top-up logged")
            assertEquals(listOf(0, 1), runBlocking { container.reset.summary().let { listOf(it.rides, it.fuelEntries) } })
        }
        // A ride is seeded again before the second launch, so deleting fuel can be shown to leave
        // it.
        ride(1_700_000_000_000)
        page("Data") {
            tap("Delete all fuel top-ups")
            tap("Delete", -1)
            expect("Deleted 1 top-up.")
            assertEquals(listOf(1, 0), runBlocking { container.reset.summary().let { listOf(it.rides, it.fuelEntries) } })
        }
    }

    @Test
    fun appLockHidesTheDataPageOnASecurePhone() {
        // The lock takes effect only on a phone with a secure lock screen, so the keyguard shadow
        // is set to report one.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        runBlocking { settings.setAppLock(true) }
        page("Data") {
            expect("Unlock")
            // The unlock prompt is shown and the Data page's content is absent.
            assertTrue(rule.onAllNodes(hasText("What leaves this phone")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aboutChecksForUpdatesAgainstTheReleaseServer() {
        // The earlier property value is saved so it can be put back after the stub server closes.
        val previous = System.getProperty("qikstart.server.update")
        ReleaseServer().start().use { server ->
            System.setProperty("qikstart.server.update", server.address)
            page("About") {
                // This build carries no Maps key, and says so.
                expect("Maps key: not configured — add MAPS_API_KEY to local.properties and rebuild")
                tap("Check for updates")
                expect("QikStart 0.45.0 is available")
            }
        }
        // Puts back the saved value, or clears the property when there was none, so later tests do
        // not use the closed server's address.
        previous?.let { System.setProperty("qikstart.server.update", it) } ?: System.clearProperty("qikstart.server.update")
    }
}
