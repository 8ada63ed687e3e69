/*
 * Runs the network features through a full AppContainer while the stub servers from StubServers
 * are running. The tests cover a group ride between two containers from set-up to end, plus
 * destination search, the car ETA and the update check. The servers start with each test instance
 * and are closed after each test.
 */
package gr.ixbera.qikstart.data.net

import androidx.test.core.app.ApplicationProvider
import gr.ixbera.qikstart.data.share.ShareState
import gr.ixbera.qikstart.data.update.UpdateOutcome
import gr.ixbera.qikstart.data.update.UpdateRules
import gr.ixbera.qikstart.di.AppContainer
import gr.ixbera.qikstart.domain.compare.RideDestination
import gr.ixbera.qikstart.stubs.StubServer
import gr.ixbera.qikstart.stubs.StubServers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network jobs through AppContainer, its clients pointed at the local replacement servers. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    /**
     * Started when the instance is made, which JUnit does once per test; closed again in stop.
     */
    private val servers: List<StubServer> = StubServers.startAll()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())

    /**
     * Closing them after every test frees their ports for the next instance.
     */
    @After fun stop() = servers.forEach { it.close() }

    /**
     * Two containers share one room: one starts it, the other joins by code, both publish
     * positions and see each other, and then the organiser ends it.
     */
    @Test fun groupRideIsSetUpJoinedByCodeSharedAndEnded() = runBlocking {
        // The other rider's phone: its own container, same servers.
        val other = AppContainer(ApplicationProvider.getApplicationContext()).share
        assertTrue(container.share.begin("Alice"))
        val own = container.share.state.value as ShareState.Live
        // The organiser is not marked as joined.
        assertEquals(false, own.joined)
        // The code is typed in lower case and in groups of four with spaces, and the join still
        // succeeds, shown by null.
        assertNull(other.join(own.code!!.lowercase().chunked(4).joinToString(" "), "Bob"))
        val joined = other.state.value as ShareState.Live
        // The joiner ends up in the same room and code, marked as joined.
        assertEquals(listOf(own.roomId, own.code, true), listOf(joined.roomId, joined.code, joined.joined))

        assertTrue(container.share.publish(37.97, 23.73))
        assertTrue(other.publish(37.98, 23.74))
        // Positions come in over time, so the wait is for the first non-empty list, with a 15 s
        // limit.
        val seen = withTimeout(15_000) { container.share.riders.first { it.isNotEmpty() } }
        // The organiser sees only Bob, at the latitude Bob published.
        assertEquals(listOf("Bob" to 37.98), seen.map { it.name to it.latitude })
        assertEquals(listOf("Alice"), withTimeout(15_000) { other.riders.first { it.isNotEmpty() } }.map { it.name })

        // join waits for the end to finish before the state is checked.
        container.share.endAfterRide()!!.join()
        assertTrue(container.share.state.value is ShareState.Ended)
        // Once the room has ended, the other rider's publish fails.
        assertEquals(false, other.publish(37.99, 23.75))
    }

    /**
     * Checks destination search, the car ETA and the update check, each against its stub.
     */
    @Test fun destinationsCarEtaAndUpdateCheckReachTheirServers() = runBlocking {
        // The double space in the query still finds the one place.
        val place = container.destinations.search("syntagma  athens")!!.single()
        assertEquals("Syntagma Square, 105 63 Athens, Greece" to 37.9755, place.address to place.lat)
        // No match is an empty list, not null.
        assertEquals(emptyList<Any>(), container.destinations.search("Atlantis"))

        // Syntagma to the port of Piraeus: 8.6 km as the crow flies, 11.2 km by road at 50 km/h.
        val eta = container.carComparison.liveEta(37.9755, 23.7348, RideDestination("Port", 37.9420, 23.6465))!!
        // Within 100 m of 11,170 m.
        assertEquals(11_170.0, eta.meters!!.toDouble(), 100.0)
        // The stub's time is distance at 50 km/h, about 13.9 m/s, so 11,170 m gives about 804 s.
        assertEquals(eta.meters!! / (50 / 3.6), eta.seconds.toDouble(), 1.0)

        // Installed 55 against the stub's release 57 gives Available.
        val outcome = UpdateRules.decide(55, container.updateChecker.fetch()) as UpdateOutcome.Available
        assertEquals(57 to "0.45.0", outcome.release.versionCode to outcome.release.versionName)
    }
}
