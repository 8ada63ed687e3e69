package gr.ixbera.qikstart.data.share

import gr.ixbera.qikstart.domain.share.GroupCode
import gr.ixbera.qikstart.domain.share.GroupRider
import gr.ixbera.qikstart.domain.share.GroupRiders
import gr.ixbera.qikstart.domain.share.ShareLink
import gr.ixbera.qikstart.domain.share.ShareRetention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the live group ride: its capability (the room + rider token), the
 * remote-rider poll, and the rider's display name + group code.
 */
class ShareRepository(
    private val client: ShareClient = ShareClient(),
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val endRetryDelaysMs: LongArray = longArrayOf(0, 5_000, 10_000, 30_000),
    private val revokeRetryDelaysMs: LongArray = longArrayOf(0, 2_000, 4_000),
    private val rosterIntervalMs: Long = 4_000,
) {
    private val _state = MutableStateFlow<ShareState>(ShareState.Off)
    val state: StateFlow<ShareState> = _state.asStateFlow()

    private val _riders = MutableStateFlow<List<GroupRider>>(emptyList())
    val riders: StateFlow<List<GroupRider>> = _riders.asStateFlow()

    /** Why the last [join] attempt failed. */
    private val _joinFailure = MutableStateFlow<JoinFailure?>(null)
    val joinFailure: StateFlow<JoinFailure?> = _joinFailure.asStateFlow()

    val isSharing: Boolean get() = _state.value is ShareState.Live

    private var roomId: String? = null
    private var riderToken: String? = null
    private var displayName: String? = null
    private var code: String? = null
    private var selfRiderId: String? = null
    private var nameDelivered = false
    private var pollJob: Job? = null

    private val beginLock = Mutex()

    /**
     * Set while a share is WANTED. Cleared by [stopBeforeRide]; a [beginNow]
     * that was in flight when it got cleared revokes what its create produced
     * rather than going live.
     */
    @Volatile
    private var wanted = false

    /**
     * Open the group ride. Returns false on an unreachable backend, having made
     * no change: no half-opened capability survives a failed create.
     *
     * Serialised, so two calls cannot open two rooms. The wanted flag is raised
     * before the network call, so [stopBeforeRide] can revoke a room whose
     * create is still in flight.
     */
    suspend fun begin(displayName: String?): Boolean = beginLock.withLock {
        // Already live: returns true without changing the stored display name.
        if (isSharing) return true

        // Raised before the create call so that a stopBeforeRide arriving mid-request can lower
        // it, and the check below then revokes the new room.
        wanted = true
        val created = client.createRoom() ?: return false
        // The share was withdrawn while the create was in flight: revoke the
        // room instead of going live.
        if (!wanted) {
            // The revoke result is ignored; false is returned either way and no field has been
            // touched.
            client.endNow(created.id, created.riderToken)
            return false
        }
        // No viewer link for the room, so no capability is taken and the room is revoked.
        val viewerUrl = ShareLink.viewerUrl(created.id) ?: run {
            client.endNow(created.id, created.riderToken)
            return false
        }

        roomId = created.id
        riderToken = created.riderToken
        code = created.code
        // A blank or whitespace-only name becomes null, so publish never sends a name.
        this.displayName = displayName?.trim()?.takeIf { it.isNotEmpty() }
        nameDelivered = false
        selfRiderId = null
        _joinFailure.value = null
        _state.value = ShareState.Live(
            roomId = created.id,
            viewerUrl = viewerUrl,
            capabilityStoredAtMs = now(),
            retentionHours = created.retentionHours,
            code = created.code,
            joined = false,
        )
        startPolling()
        return true
    }

    /** [begin] on [scope], for a tap that has nothing to wait for. */
    fun beginNow(displayName: String?): Job = scope.launch { begin(displayName) }

    /**
     * Stop WANTING to share, whether or not the create call has answered.
     *
     * A room whose create had already landed is revoked; one still in flight is
     * revoked by [begin] the moment it finds the want withdrawn.
     */
    fun stopBeforeRide(): Job? {
        wanted = false
        return revokeNow()
    }

    /**
     * Arrive at someone else's ride. Returns the failure, or null once the
     * rider is in the group ride.
     *
     * A join while already sharing ends the OWN ride before moving.
     */
    suspend fun join(rawCode: String, displayName: String?): JoinFailure? {
        val current = _state.value
        // Already in a joined ride: this is a no-op returning null, even for a different code.
        if (current is ShareState.Live && current.joined) return null

        // Discarding an organising ride. Its revoke retries in the background
        // rather than being waited for.
        if (current is ShareState.Live) revokeNow()

        val normalised = GroupCode.normalise(rawCode)
        if (!GroupCode.isComplete(normalised)) {
            // An incomplete code is reported as NotFound without any network call.
            _joinFailure.value = JoinFailure.NotFound
            return JoinFailure.NotFound
        }

        val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
        val failure = when (val result = client.joinRide(normalised, name)) {
            is ShareClient.JoinResult.Joined -> {
                val joined = result.room
                // No viewer link for the room, so no capability is taken.
                val viewerUrl = ShareLink.viewerUrl(joined.id)
                if (viewerUrl == null) JoinFailure.Unreachable
                else {
                    roomId = joined.id
                    riderToken = joined.riderToken
                    // Falls back to the code the rider typed when the backend returns none.
                    code = joined.code ?: normalised
                    this.displayName = name
                    nameDelivered = false
                    selfRiderId = null
                    _joinFailure.value = null
                    _state.value = ShareState.Live(
                        roomId = joined.id,
                        viewerUrl = viewerUrl,
                        capabilityStoredAtMs = now(),
                        retentionHours = joined.retentionHours,
                        code = code,
                        joined = true,
                    )
                    startPolling()
                    return null
                }
            }
            is ShareClient.JoinResult.NotFound -> JoinFailure.NotFound
            is ShareClient.JoinResult.Full -> JoinFailure.Full
            else -> JoinFailure.Unreachable
        }
        _joinFailure.value = failure
        return failure
    }

    /**
     * Publish one position. Returns whether the point arrived.
     *
     * The display name rides along until a publish carrying it succeeds.
     */
    suspend fun publish(latitude: Double, longitude: Double): Boolean {
        if (_state.value !is ShareState.Live) return false
        val room = roomId ?: return false
        val token = riderToken ?: return false

        // Sent on every publish until one carrying it succeeds. With no name set, nameDelivered
        // stays false and nothing is sent.
        val namePayload = if (nameDelivered) null else displayName
        val delivered = client.publishPosition(room, token, latitude, longitude, namePayload)
        if (delivered && namePayload != null) nameDelivered = true
        return delivered
    }

    /**
     * The ride is over; tell the backend, retrying on failure, then lose the
     * capability and show the Ended state. When no stop call is confirmed, the
     * room's known retention is used.
     */
    fun endAfterRide(): Job? {
        val current = _state.value as? ShareState.Live ?: return null

        // A joined ride is not ended from here; it is only forgotten locally.
        if (current.joined) {
            forget()
            return null
        }

        val id = roomId ?: return null
        val token = riderToken ?: return null
        // Taken before the retries, so the death time counts from the tap, not from the confirmed
        // end.
        val endedAtMs = now()
        return scope.launch {
            // The state stays Live while the stop retries, so isSharing is still true until this
            // finishes.
            stopPolling()
            var retention: Int? = null
            // With the defaults: four attempts, the first at once, then after 5 s, 10 s and 30 s,
            // so up to 45 s of waiting.
            for ((attempt, delayMs) in endRetryDelaysMs.withIndex()) {
                if (attempt > 0) delay(delayMs)
                retention = client.endRoom(id, token)
                if (retention != null) break
            }
            // The share was dropped, or another ride joined or begun, while the
            // stop was retrying; leave that state alone.
            if (_state.value != current) return@launch
            // Falls back to the retention the room reported when it was created or joined.
            val keptFor = retention ?: current.retentionHours
            clearCapability()
            _state.value = ShareState.Ended(
                viewerUrl = current.viewerUrl,
                diesAtMs = ShareRetention.diesAt(endedAtMs, keptFor),
                retentionHours = keptFor,
            )
        }
    }

    /**
     * Discard a share without having saved a ride. The capability is cleared
     * at once; the backend is told in the background, retrying until it
     * confirms or the attempts run out.
     */
    fun revokeNow(): Job? {
        // Cleared even when there is nothing to revoke, so an in-flight begin still backs out.
        wanted = false
        val shared = _state.value as? ShareState.Live
        // A joined ride is only forgotten locally.
        if (shared?.joined == true) {
            forget()
            return null
        }
        val id = roomId ?: return null
        val token = riderToken ?: return null
        // The capability is cleared now; the retries below use the local copies of the id and
        // token.
        stopPolling()
        clearCapability()
        _state.value = ShareState.Off
        return scope.launch {
            // With the defaults: three attempts, at once, then after 2 s and 4 s. If all fail, it
            // gives up silently.
            for ((attempt, delayMs) in revokeRetryDelaysMs.withIndex()) {
                if (attempt > 0) delay(delayMs)
                if (client.endNow(id, token)) return@launch
            }
        }
    }

    /**
     * Drop the share state and capability locally, without telling the
     * backend.
     */
    fun forget() {
        stopPolling()
        clearCapability()
        _state.value = ShareState.Off
    }

    /**
     * Poll the roster every [rosterIntervalMs] while the share is live.
     */
    private fun startPolling() {
        // Cancels any earlier poller so two loops never write the roster.
        pollJob?.cancel()
        pollJob = scope.launch {
            // The loop ends by itself once the state leaves Live.
            while (isActive && _state.value is ShareState.Live) {
                val id = roomId ?: return@launch
                val token = riderToken ?: return@launch
                val snapshot = client.fetchSnapshot(id, token)
                // A poll that was mid-request when the ride ended must not
                // write its roster after the clear.
                if (!isActive) return@launch
                if (snapshot != null) {
                    // Keeps the last self id seen when a snapshot carries none.
                    snapshot.selfId?.let { selfRiderId = it }
                    _riders.value = GroupRiders.visible(snapshot.riders, now(), selfRiderId)
                }
                // Waits after each fetch, so the period is the fetch time plus rosterIntervalMs (4
                // s by default).
                delay(rosterIntervalMs)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        // Clears the roster so no riders from a finished ride stay visible.
        _riders.value = emptyList()
    }

    private fun clearCapability() {
        roomId = null
        riderToken = null
        displayName = null
        nameDelivered = false
        code = null
        selfRiderId = null
        // Also lowers wanted, so no begin still in flight goes live after a clear.
        wanted = false
        _riders.value = emptyList()
    }
}
