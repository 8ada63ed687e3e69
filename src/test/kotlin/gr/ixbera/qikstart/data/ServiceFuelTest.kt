/*
 * Tests the fuel log and the service book against Room through the container's repositories.
 * Fill-ups are summed into L/100 km only between full tanks. Service visits are saved with their
 * jobs, listed newest first and deleted together with their records. The odometer suggestion adds
 * the metres of completed rides after the last reading.
 */
package gr.ixbera.qikstart.data

import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.VisitDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fuel log and the service book in Room, through the repositories AppContainer builds. */
@RunWith(RobolectricTestRunner::class)
class ServiceFuelTest {
    /**
     * JUnit builds a new instance for each test, so each test starts from an empty database.
     */
    private val app = freshContainer()
    private val t0 = 1_700_000_000_000L

    @Test
    fun fillUpsAreAddedAndRemovedWithTheirConsumption() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        app.fuel.add(FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0, odometerKm = 10_000.0, litres = 12.0, pricePerLitre = 1.9, totalCost = 22.8))
        app.fuel.add(FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0 + 1000, odometerKm = 10_300.0, litres = 6.0, pricePerLitre = 2.0, totalCost = 12.0, isFullTank = false))
        app.fuel.add(FuelEntryEntity(vehicleId = bike, filledAtEpochMs = t0 + 2000, odometerKm = 10_500.0, litres = 9.0, pricePerLitre = 2.0, totalCost = 18.0))
        // One emission pairs the list of rows with its summary.
        val (rows, summary) = app.fuel.observeAndSummarise().first()
        // Rows come highest odometer first.
        assertEquals(listOf(10_500.0, 10_300.0, 10_000.0), rows.map { it.odometerKm })
        // Partial and closing fill over 500 km: 15 L, 3 L/100 km.
        assertEquals(3.0, summary.averageLPer100Km!!, 1e-9)

        // Removes the 10,500 km fill, so the partial fill at 10,300 km has no closing full tank
        // after it.
        app.fuel.remove(rows.first())
        val (left, after) = app.fuel.observeAndSummarise().first()
        assertEquals(2, left.size)
        // No span closed by a full tank remains, so no average is given rather than a zero.
        assertNull(after.averageLPer100Km)
    }

    /**
     * Seeds the standard items, saves two visits with their jobs, checks order, counts and
     * garages, deletes one, and checks that a visit with nothing done is refused.
     */
    @Test
    fun aVisitIsSavedWithItsJobsAndDeleted() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        app.serviceBook.ensureSeeded(bike)
        // A second seed adds nothing; the check below would otherwise see each name twice.
        app.serviceBook.ensureSeeded(bike)
        val items = app.serviceBook.itemsOnce()
        assertEquals(ServiceBook.STANDARD_ITEM_NAMES, items.map { it.name })

        // Two listed items plus one one-off job make 3 records; the spaces around the garage are
        // trimmed away.
        val older = app.serviceBook.saveVisit(
            VisitDraft(bike, t0, 12_000.0, garage = " Alpha ", cost = 80.0, itemIds = listOf(items[0].id, items[1].id), oneOffJobNames = listOf("Mirror")),
            nowMs = t0 + 5,
        )
        // A day later with one item, so this visit is listed first.
        app.serviceBook.saveVisit(VisitDraft(bike, t0 + 86_400_000, 13_000.0, garage = "Zeta", itemIds = listOf(items[0].id)), nowMs = t0 + 86_400_005)
        val log = app.serviceBook.observeLog().first()
        assertEquals(listOf("Zeta", "Alpha"), log.visits.map { it.garage })
        assertEquals(listOf(1, 3), log.visits.map { v -> log.records.count { it.sessionId == v.id } })
        // The creation time comes from nowMs, not from the visit date.
        assertEquals(t0 + 5, log.visits.last().createdAtEpochMs)
        // Newest garage first, as the autocomplete keeps the most recent ones.
        assertEquals(listOf("Zeta", "Alpha"), app.serviceBook.observeGarages().first())

        // Deleting the visit takes its 3 records with it, leaving only the newer visit's single
        // record.
        app.serviceBook.deleteVisit(older)
        val after = app.serviceBook.observeLog().first()
        assertEquals(listOf("Zeta"), after.visits.map { it.garage })
        assertEquals(1, after.records.size)

        // A visit with nothing done is refused and writes nothing.
        assertThrows(IllegalArgumentException::class.java) {
            // A draft with no item ids or one-off jobs throws before anything is saved.
            runBlocking { app.serviceBook.saveVisit(VisitDraft(bike, t0, 14_000.0), nowMs = t0 + 86_400_000 * 2L) }
        }
        assertEquals(1, app.serviceBook.sessionsOnce().size)
    }

    /**
     * Checks the odometer suggestion: none without a reading, and otherwise the reading plus the
     * kilometres of completed rides after it.
     */
    @Test
    fun odometerSuggestionAddsRiddenKilometresToTheLastReading() = runBlocking {
        val bike = app.vehicles.ensureActiveVehicle().id
        // No reading yet, so there is nothing to add to.
        assertNull(app.serviceBook.odometerSuggestion(t0))
        app.serviceBook.addReading(bike, 12_000.0, t0)
        // This ride ends before the reading, so its 5,000 m are not counted.
        app.ride(bike, t0 - 3_600_000, 5_000.0)
        app.ride(bike, t0 + 3_600_000, 42_000.0)
        // The open ride has no final distance and is left out.
        app.ride(bike, t0 + 7_200_000, 0.0, close = false)
        val suggestion = app.serviceBook.odometerSuggestion(t0 + 86_400_000)!!
        assertEquals(42_000.0, suggestion.recordedSinceMetres, 0.0)
        // 12,000 km plus 42,000 m counted as 42 km gives 12,042.
        assertEquals(12_042.0, suggestion.suggestedReadingKm, 1e-9)
        assertTrue(app.serviceBook.observeLog().first().readings.isNotEmpty())
    }
}
