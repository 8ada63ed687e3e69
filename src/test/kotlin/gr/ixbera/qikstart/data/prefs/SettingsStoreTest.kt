/*
 * Tests that SettingsStore writes each setting into the app's DataStore and that a second store
 * reads it back. It also checks that restoring from a SettingsDto backup overwrites only what the
 * backup carries, and that stored lists which cannot be parsed read as empty. The store from
 * AppContainer and the SettingsStore built inside a test both sit on context.dataStore, so they
 * share one file. That file outlives each test, so restoreDefaults runs both before and after
 * every test.
 */
package gr.ixbera.qikstart.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.backup.SettingsDto
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.share.PublishCadence
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings written through the app's SettingsStore come back from the real DataStore file. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The store is obtained the way the app wires it. everySettingRoundTrips then builds a plain
     * SettingsStore on the same context, so its readers can only return what the DataStore holds.
     */
    private val store = AppContainer(context).settings
    /**
     * Every field gets a different value, so a field written or read under the wrong key would
     * break the equality checks at 70 and 71.
     */
    private val scoring = RideScoring.ScoringConfig(
        brakingThresholdMps2 = 2.5, accelerationThresholdMps2 = 1.8, abruptnessThresholdMps3 = 1.2,
        brakingHalfMarkRate = 30.0, accelerationHalfMarkRate = 60.0, abruptnessHalfMarkRate = 150.0,
    )
    /**
     * Destinations are compared with whole-object equality, so every field, including lastUsedAt
     * and address, must survive the JSON round trip.
     */
    private val home = DestinationPreset("d1", "Home", 37.9, 23.7, lastUsedAt = 5L, address = "Odos 1")

    /** The DataStore outlives a test in this JVM: start from the defaults and leave them behind. */
    @Before
    @After
    fun restoreDefaults() = runBlocking {
        // An empty DTO plus an explicit empty destinations list resets what restoreFrom covers.
        // The other parts are reset by their own setters below.
        store.restoreFrom(SettingsDto(), activeVehicleId = 1, destinations = emptyList())
        store.setPublishCadence(PublishCadence.NORMAL)
        store.setUpdateDismissedVersion(0)
    }

    @Test
    fun everySettingRoundTrips() = runBlocking {
        // After restoreDefaults no pillion calibration is stored, so the reader yields null rather
        // than a default config.
        assertNull(store.pillionScoringConfigNow())

        store.setAutoEndConfig(AutoEndConfig(stationarySeconds = 600, distanceFromStartMetres = 250, undoSeconds = 30))
        store.setActiveVehicleId(42)
        store.setPublishCadence(PublishCadence.FAST)
        store.setScoringConfig(scoring)
        store.setPillionScoringConfig(scoring.copy(brakingThresholdMps2 = 3.0, brakingHalfMarkRate = 20.0))
        store.setPillionNames(listOf(" Bo", "Bo", " ", "Ann"))
        store.setDestinations(listOf(home))
        store.setUpdateDismissedVersion(7)
        // Each setter is paired with its immediate reader as a function reference, so the loop at
        // 75 drives all six flags the same way.
        val flags = listOf(
            SettingsStore::setIndicatorEnabled to SettingsStore::indicatorEnabledNow,
            SettingsStore::setKeepScreenOn to SettingsStore::keepScreenOnNow,
            SettingsStore::setLiveCarEstimate to SettingsStore::liveCarEstimateNow,
            SettingsStore::setWeatherEnabled to SettingsStore::weatherEnabledNow,
            SettingsStore::setAppLock to SettingsStore::appLockNow,
            SettingsStore::setOnboardingSeen to SettingsStore::onboardingSeenNow,
        )

        // A second store over the same context reads what the first one wrote.
        val again = SettingsStore(context)
        // Auto-end is read from its Flow's first value, while the other settings use the *Now
        // accessors.
        assertEquals(AutoEndConfig(600, 250, 30), again.autoEndConfig.first())
        assertEquals(42L, again.activeVehicleIdNow())
        assertEquals(PublishCadence.FAST, again.publishCadenceNow())
        assertEquals(scoring, again.scoringConfigNow())
        assertEquals(scoring.copy(brakingThresholdMps2 = 3.0, brakingHalfMarkRate = 20.0), again.pillionScoringConfigNow())
        assertEquals(listOf("Bo", "Ann"), again.pillionNamesNow())
        assertEquals(listOf(home), again.destinationsNow())
        assertEquals(7, again.updateDismissedVersionNow())
        // Both true and then false are written through store and read through again. This rules
        // out a reader that returns a constant, and the last pass leaves every flag false.
        for (on in listOf(true, false)) {
            flags.forEach { (set, _) -> set(store, on) }
            // flags.map { on } builds a list of the expected value, one entry per flag, so all six
            // readings are compared in a single assertion.
            assertEquals(flags.map { on }, flags.map { (_, now) -> now(again) })
        }
    }

    @Test
    fun restoreAppliesTheBackupAndKeepsWhatItLacks() = runBlocking {
        // These set up values the backup below does not carry (destinations and the live-car flag)
        // and a pillion calibration that it will clear.
        store.setDestinations(listOf(home))
        store.setLiveCarEstimate(true)
        store.setPillionScoringConfig(scoring)
        // No destinations argument is passed here, so the saved list must survive the restore
        // (checked at 98).
        store.restoreFrom(
            SettingsDto(
                autoEndStationarySeconds = 30, autoEndDistanceMetres = 100, autoEndUndoSeconds = 10,
                scoreBrakingThreshold = 3.3, pillionNames = listOf("Cy"), pillionScoreBrakingThreshold = 3.0,
            ),
            activeVehicleId = 9,
        )
        // Under a minute is kept as one minute; absent flags and destinations stay as they were.
        assertEquals(AutoEndConfig(60, 100, 10), store.autoEndConfig.first())
        // The braking threshold comes straight from scoreBrakingThreshold in the DTO.
        assertEquals(3.3, store.scoringConfigNow().brakingThresholdMps2, 0.0)
        assertEquals(9L, store.activeVehicleIdNow())
        assertEquals(listOf("Cy"), store.pillionNamesNow())
        assertEquals(listOf(home), store.destinationsNow())
        assertEquals(true, store.liveCarEstimateNow())
        // Missing pillion values clear their keys; without the braking half-mark there is no pillion set.
        assertNull(store.pillionScoringConfigNow())

        // Only the pillion braking half-mark is given, so the resulting pillion config equals a
        // default ScoringConfig except that field. The explicit empty list replaces the saved
        // destinations, and the explicit false overwrites the flag.
        store.restoreFrom(SettingsDto(pillionScoreBrakingHalfMark = 25.0, liveCarEstimate = false), 9, emptyList())
        assertEquals(RideScoring.ScoringConfig(brakingHalfMarkRate = 25.0), store.pillionScoringConfigNow())
        assertEquals(emptyList<DestinationPreset>(), store.destinationsNow())
        assertEquals(false, store.liveCarEstimateNow())
    }

    @Test
    fun unreadableStoredListsReadAsEmpty() = runBlocking {
        // Raw strings are written under the store's keys, bypassing its encoders. The first value
        // is not JSON at all; the second is JSON that does not match the preset shape.
        context.dataStore.edit {
            it[stringPreferencesKey("pillion_names")] = "not json"
            it[stringPreferencesKey("destinations")] = "[{\"id\":1}]"
        }
        assertEquals(emptyList<String>(), store.pillionNamesNow())
        assertEquals(emptyList<DestinationPreset>(), store.destinationsNow())
    }
}
