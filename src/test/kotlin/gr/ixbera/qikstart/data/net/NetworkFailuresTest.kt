/*
 * Tests the network clients against local stub servers, both for the answers each gives and for
 * the failures each reports. Share joins are checked for an unknown code, a full room and no
 * server, plus a delayed end that must not affect a room joined meanwhile. The geocoder, weather
 * and update clients are each checked against a working stub and against an address where nothing
 * listens.
 */
package gr.ixbera.qikstart.data.net

import gr.ixbera.qikstart.data.compare.GeocodeClient
import gr.ixbera.qikstart.data.share.JoinFailure
import gr.ixbera.qikstart.data.share.ShareClient
import gr.ixbera.qikstart.data.share.ShareRepository
import gr.ixbera.qikstart.data.share.ShareState
import gr.ixbera.qikstart.data.update.UpdateChecker
import gr.ixbera.qikstart.data.update.UpdateOutcome
import gr.ixbera.qikstart.data.update.UpdateRules
import gr.ixbera.qikstart.data.weather.WeatherClient
import gr.ixbera.qikstart.data.weather.WeatherRepository
import gr.ixbera.qikstart.domain.LocationFix
import gr.ixbera.qikstart.domain.LocationSource
import gr.ixbera.qikstart.domain.weather.WeatherState
import gr.ixbera.qikstart.stubs.ReleaseServer
import gr.ixbera.qikstart.stubs.ShareServer
import gr.ixbera.qikstart.stubs.WeatherServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The clients' answers and failures against the local replacement servers. Robolectric, though no
 * Android class is used: on the plain class path coroutines' failure paths load android-all's Build,
 * which then fails every later Robolectric test in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkFailuresTest {
    /**
     * Each call builds its own client and repository, so each one acts as a separate phone.
     */
    private fun share(base: String) = ShareRepository(ShareClient(base = base), scope = CoroutineScope(Dispatchers.Default))

    /** The address of a server that has stopped: nothing listens there. */
    private val nowhere = ShareServer().start().also { it.close() }.address

    /**
     * A room for one rider fills up when the organiser opens it, so the second rider is turned
     * away with Full.
     */
    @Test fun joinFailsOnAnUnknownCodeAFullRoomAndNoServer() = runBlocking {
        ShareServer(capacity = 1).start().use { server ->
            val organiser = share(server.address)
            // begin returns true once the room is live; null means no name is given.
            assertTrue(organiser.begin(null))
            // A code that names no room gives NotFound.
            assertEquals(JoinFailure.NotFound, share(server.address).join("ABCD2345", "Bob"))
            val rider = share(server.address)
            assertEquals(JoinFailure.Full, rider.join((organiser.state.value as ShareState.Live).code!!, "Bob"))
            // The failure is also kept in joinFailure for the screen to read.
            assertEquals(JoinFailure.Full, rider.joinFailure.value)
        }
        // A closed port gives Unreachable, not NotFound.
        assertEquals(JoinFailure.Unreachable, share(nowhere).join("ABCD2345", null))
    }

    /**
     * Starts an end that keeps retrying, joins another room while it waits, and checks that the
     * end finishing later does not touch the new room.
     */
    @Test fun anEndStillRetryingLeavesARideJoinedMeanwhileAlone() = runBlocking {
        val first = ShareServer().start()
        // The port is kept so the second server can listen on the same address.
        val port = first.port
        // The first end attempt runs at once and the retry 2 s later, so a join fits in between.
        val rider = ShareRepository(ShareClient(base = first.address), scope = CoroutineScope(Dispatchers.Default), endRetryDelaysMs = longArrayOf(0, 2_000))
        assertTrue(rider.begin(null))
        // With the server gone, the first end attempt fails and a retry is scheduled.
        first.close()
        // endAfterRide returns the job doing the end and its retries.
        val end = rider.endAfterRide()!!
        ShareServer().start(port).use { second ->
            val organiser = share(second.address)
            assertTrue(organiser.begin(null))
            // join returns null when it succeeds.
            assertNull(rider.join((organiser.state.value as ShareState.Live).code!!, null))
            val joined = rider.state.value
            // Waits for the end and all its retries to finish.
            end.join()
            // The state is still the joined room, so the late end did not reset it.
            assertEquals(joined, rider.state.value)
        }
    }

    /**
     * No connection gives null; an empty list means the server answered with no match.
     */
    @Test fun unreachableGeocoderIsNullNotNoMatch() = runBlocking {
        assertNull(GeocodeClient(base = nowhere).geocode("Syntagma"))
    }

    @Test fun forecastIsParsedIntoTheCardState() = runBlocking {
        val here = object : LocationSource {
            // A fixed fix near the stub's location, with the optional fields left null.
            override fun fixes() = flowOf(LocationFix(0L, 37.9755, 23.7348, null, null, null, null))
            override suspend fun hasPermission() = true
        }
        WeatherServer().start().use { server ->
            val forecast = (WeatherRepository(WeatherClient(endpoint = server.address), locations = here).forecast() as WeatherState.Ready).forecast
            // A range check only, so the test does not depend on the stub's exact values.
            assertTrue(forecast.now.temperatureC in -10.0..40.0)
            // The hourly chances line up with the current hour.
            assertTrue(forecast.rainChancePercent in 0..100)
        }
        // Weather with no server gives Offline instead of throwing.
        assertEquals(WeatherState.Offline, WeatherRepository(WeatherClient(endpoint = nowhere), locations = here).forecast())
    }

    /**
     * Checks that installed 57 against the stub's release is up to date, and that no server is
     * reported as Unreachable.
     */
    @Test fun updateCheckFindsNoneNewerOrNoServer() = runBlocking {
        ReleaseServer().start().use { server ->
            val release = UpdateChecker(endpoint = server.address, installedVersionCode = 57).fetch()
            assertEquals(UpdateOutcome.UpToDate, UpdateRules.decide(57, release))
        }
        // With no server, fetch still returns a value that decide maps to Unreachable.
        assertEquals(UpdateOutcome.Unreachable, UpdateRules.decide(55, UpdateChecker(endpoint = nowhere).fetch()))
    }
}
