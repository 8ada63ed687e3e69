/*
 * Tests saving, merging by name, marking as used and deleting saved destinations through the
 * container's destination repository. A blank name falls back to the place's address, and a
 * repeated name in other letter case overwrites that entry while keeping its id.
 */
package gr.ixbera.qikstart.data

import gr.ixbera.qikstart.domain.compare.GeocodedPlace
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved destinations through the DestinationRepository AppContainer builds over the settings. */
@RunWith(RobolectricTestRunner::class)
class DestinationsTest {
    /**
     * freshContainer deletes only the database file, so destinations kept in settings can carry
     * over from earlier tests.
     */
    private val destinations = freshContainer().destinations

    @Test
    fun destinationsAreSavedPickedAndDeleted() = runBlocking {
        // Clears any destinations left over, so the lists compared below hold only what this test
        // saved.
        destinations.allNow().forEach { destinations.delete(it.id) }
        val port = destinations.save("Port", GeocodedPlace("Akti Miaouli, Piraeus", 37.94, 23.64))
        // A blank name takes the address; the same name, in any case, overwrites in place.
        destinations.save(" ", GeocodedPlace("Syntagma Square, Athens", 37.97, 23.73))
        // Same name as the first save in other case: the new address and coordinates replace it in
        // place.
        val moved = destinations.save("PORT", GeocodedPlace("Gate E2, Piraeus", 37.95, 23.62))
        assertEquals(port.id, moved.id)
        // Two entries remain, the second under the name as last typed.
        assertEquals(listOf("Syntagma Square, Athens", "PORT"), destinations.allNow().map { it.name })

        // After markUsed, latest returns this entry with its overwritten address.
        destinations.markUsed(port.id)
        assertEquals("Gate E2, Piraeus", destinations.latest()!!.address)
        destinations.delete(port.id)
        assertEquals(listOf("Syntagma Square, Athens"), destinations.allNow().map { it.name })
    }
}
