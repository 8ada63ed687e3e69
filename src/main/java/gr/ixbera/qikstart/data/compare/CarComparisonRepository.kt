package gr.ixbera.qikstart.data.compare

import android.util.Log
import gr.ixbera.qikstart.domain.CarComparisonSink
import gr.ixbera.qikstart.domain.compare.CarComparison
import gr.ixbera.qikstart.domain.compare.CarEtaEstimate
import gr.ixbera.qikstart.domain.compare.CarResult
import gr.ixbera.qikstart.domain.compare.RideDestination
import gr.ixbera.qikstart.domain.recording.Geo
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks the Google car baseline of each trip against QikStart's own timing.
 *
 * A trip's baseline is asked once from the [EtaSource], with one short retry, and frozen the
 * moment a usable answer arrives. Once a baseline is frozen it never changes; if the request
 * fails the trip settles as [BaselineStatus.Failed] and no comparison is shown.
 *
 * Exposes the baseline statuses as a [StateFlow].
 */
class CarComparisonRepository(
    private val trips: CarTripStore,
    private val eta: EtaSource,
    private val scope: CoroutineScope,
    /** Called each time an ETA question is put, success or not. */
    private val onAsked: (() -> Unit)? = null,
    /** Sleeps one retry interval. */
    private val pause: suspend (Long) -> Unit = { delay(it) },
    /** Sleeps until the asking deadline. */
    private val deadlineWait: suspend (Long) -> Unit = { delay(it) },
    /** Breadcrumb logger. */
    private val log: (String) -> Unit = {
        runCatching { Log.i(TAG, it) }
    },
) : CarComparisonSink {

    /**
     * A trip's comparison baseline as the UI renders it.
     *
     * [Failed] means no comparison is shown for the trip.
     */
    sealed interface BaselineStatus {
        val tripId: Long

        /** The baseline is being asked for. */
        data class Asking(override val tripId: Long) : BaselineStatus

        /** The frozen Google baseline, in seconds. */
        data class Frozen(override val tripId: Long, val seconds: Int) : BaselineStatus

        /** The baseline could not be frozen -- no comparison, which is never a wrong comparison. */
        data class Failed(override val tripId: Long) : BaselineStatus
    }

    private val lock = Any()
    // The map is replaced as a whole. Every read-modify-write happens under the lock so concurrent
    // updates are not lost.
    private val _baselineStatuses = MutableStateFlow<Map<Long, BaselineStatus>>(emptyMap())
    val baselineStatuses: StateFlow<Map<Long, BaselineStatus>> = _baselineStatuses.asStateFlow()

    /** The current status of [tripId], or null when none is known. */
    fun baselineStatus(tripId: Long): BaselineStatus? = _baselineStatuses.value[tripId]

    /**
     * When the asking started, per trip. Written and forgotten under [lock], in lockstep with the
     * [_baselineStatuses] transitions.
     */
    private val askedAtMs = mutableMapOf<Long, Long>()

    /**
     * Trips with a live question loop. A loop is owned through atomic status + membership
     * transitions under [lock], then run outside the lock.
     */
    private val loops = mutableSetOf<Long>()

    /**
     * The deadline watchdog, one per asking trip: a trip still [BaselineStatus.Asking] after
     * [ASKING_DEADLINE_MS] settles as [BaselineStatus.Failed].
     */
    private val watchdogs = mutableMapOf<Long, Job>()

    /** When the asking began (epoch millis), or null. */
    fun askingSinceMs(tripId: Long): Long? = synchronized(lock) { askedAtMs[tripId] }

    /** Publishes [BaselineStatus.Asking] unless the trip is already asking. Call under [lock]. */
    private fun publishAsking(tripId: Long) {
        // Keeps the first askedAtMs when the trip is already asking, so a repeated claim does not
        // restart the asking clock.
        if (_baselineStatuses.value[tripId] is BaselineStatus.Asking) return
        _baselineStatuses.value = _baselineStatuses.value + (tripId to BaselineStatus.Asking(tripId))
        askedAtMs[tripId] = System.currentTimeMillis()
    }

    /**
     * Opens the loop when no settled status exists for [tripId].
     *
     * @return true when THIS call owns the new loop, false otherwise.
     */
    private fun claim(tripId: Long): Boolean {
        // Ownership needs both a status that is unset or Asking and a successful loops.add. A
        // second concurrent caller fails the add and gets false, so only one loop questions the
        // EtaSource per trip.
        val claimed = synchronized(lock) {
            val status = _baselineStatuses.value[tripId]
            (status == null || status is BaselineStatus.Asking) &&
                loops.add(tripId) &&
                run { publishAsking(tripId); true }
        }
        // Every claimed loop gets a deadline watchdog.
        if (claimed) ensureWatchdog(tripId)
        return claimed
    }

    private enum class Reason(val label: String) {
        NO_FIX("no-fix"), MOVED_AWAY("moved-away"), ETA_FAILED("eta-failed"), DEADLINE("deadline")
    }

    /**
     * Publishes [status], cancels the trip's watchdog and logs the settle with its reason.
     */
    private fun settle(status: BaselineStatus, reason: Reason? = null) {
        // The watchdog is removed under the lock but cancelled outside it.
        val watchdog = synchronized(lock) {
            _baselineStatuses.value = _baselineStatuses.value + (status.tripId to status)
            watchdogs.remove(status.tripId)
        }
        watchdog?.cancel()
        logSettle(status, reason)
    }

    private fun logSettle(status: BaselineStatus, reason: Reason?) = log(
        when (status) {
            is BaselineStatus.Frozen -> "trip=${status.tripId} settle=Frozen sec=${status.seconds}"
            is BaselineStatus.Failed -> "trip=${status.tripId} settle=Failed reason=${(reason ?: Reason.ETA_FAILED).label}"
            is BaselineStatus.Asking -> "trip=${status.tripId} settle=Asking"
        },
    )

    /** One watchdog per asking trip — the deadline's clock ([ASKING_DEADLINE_MS]). */
    private fun ensureWatchdog(tripId: Long) {
        // Created lazily so that a watchdog which loses the registration race below never starts
        // counting. Only the job stored in watchdogs ever runs its deadline.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            deadlineWait(ASKING_DEADLINE_MS)
            val failed = synchronized(lock) {
                watchdogs.remove(tripId)
                // The deadline only fails a trip that is still asking. A Frozen or Failed status
                // settled earlier is left alone.
                if (_baselineStatuses.value[tripId] is BaselineStatus.Asking) {
                    _baselineStatuses.value = _baselineStatuses.value + (tripId to BaselineStatus.Failed(tripId))
                    BaselineStatus.Failed(tripId)
                } else null
            }
            // Logged outside the lock.
            failed?.let { logSettle(it, Reason.DEADLINE) }
        }
        val existing = synchronized(lock) {
            val winner = watchdogs[tripId]
            if (winner == null) {
                watchdogs[tripId] = job
                null
            } else {
                winner
            }
        }
        // Only the registered watchdog starts; a duplicate is cancelled.
        if (existing == null) job.start() else job.cancel()
    }

    /**
     * Publishes the trip's saved baseline if there is one, otherwise opens [BaselineStatus.Asking].
     * An already known status is returned unchanged.
     */
    suspend fun beginAskingOnce(tripId: Long): BaselineStatus {
        // The suspending read happens before taking the lock, since it cannot run inside the
        // synchronized block.
        val read = trips.read(tripId)
        val known = read?.googleSec
        var opened = false
        var frozenNow: BaselineStatus.Frozen? = null
        val status = synchronized(lock) {
            // A status already in memory wins over the saved trip. Otherwise a saved googleSec
            // freezes immediately without asking.
            _baselineStatuses.value[tripId] ?: if (known != null) {
                val frozen = BaselineStatus.Frozen(tripId, known)
                _baselineStatuses.value = _baselineStatuses.value + (tripId to frozen)
                frozenNow = frozen
                frozen
            } else {
                publishAsking(tripId)
                opened = true
                BaselineStatus.Asking(tripId)
            }
        }
        // Logging happens outside the lock, after the status is published.
        frozenNow?.let { logSettle(it, null) }
        if (opened) {
            ensureWatchdog(tripId)
            log("trip=$tripId beginAsking")
        }
        return status
    }

    /** Runs [beginAskingOnce] in the background. */
    fun beginAsking(tripId: Long) {
        scope.launch { beginAskingOnce(tripId) }
    }

    override fun freezeAtStart(tripId: Long, fromLat: Double, fromLon: Double, destination: RideDestination) {
        log("trip=$tripId freeze dest=${destination.name} from=${fromLat.twoDp()},${fromLon.twoDp()}")
        // Runs off the caller's thread.
        scope.launch { freezeOnce(tripId, fromLat, fromLon, destination) }
    }

    /**
     * Freezes the trip's Google baseline, retrying once if the first question fails and the rider
     * is still near the start. Returns the frozen seconds, or null when no baseline was frozen or
     * another loop already owns the trip.
     */
    suspend fun freezeOnce(tripId: Long, fromLat: Double, fromLon: Double, destination: RideDestination): Int? {
        // Already frozen: report it, never re-question Google.
        trips.read(tripId)?.googleSec?.let {
            // Republishes a saved baseline as Frozen and cancels any watchdog still running for
            // the trip.
            settle(BaselineStatus.Frozen(tripId, it))
            return it
        }
        if (!claim(tripId)) return null
        // Stays ETA_FAILED unless a retry is abandoned for a reason found by whyNotAtStart.
        var reason = Reason.ETA_FAILED
        return try {
            // With one retry delay this makes two attempts: one immediately, and one after 10 s.
            repeat(RETRY_DELAYS_MS.size + 1) { attempt ->
                if (attempt > 0) {
                    // A retry only makes sense while the rider is still at the start.
                    pause(RETRY_DELAYS_MS[attempt - 1])
                    // Assigns the reason as a side effect. A non-null reason (no fix, or moved
                    // away) ends the loop before the second question is asked.
                    if (whyNotAtStart(tripId, fromLat, fromLon)?.also { reason = it } != null) {
                        settle(BaselineStatus.Failed(tripId), reason)
                        return null
                    }
                }
                onAsked?.invoke()
                val outcome = eta.eta(fromLat, fromLon, destination.lat, destination.lon)
                log("trip=$tripId eta=${label(outcome)} attempt=$attempt")
                // Only an Answer with positive seconds freezes a baseline. Zero, negative or
                // non-Answer outcomes fall through to the next attempt.
                val estimate = (outcome as? EtaOutcome.Answer)?.estimate
                if (estimate != null && estimate.seconds > 0) {
                    // The deadline already failed the trip: a late answer is not saved over it.
                    if (_baselineStatuses.value[tripId] is BaselineStatus.Failed) return null
                    // The baseline is persisted before it is published, so a later freezeOnce or
                    // beginAskingOnce reads googleSec and takes the frozen path without asking
                    // again.
                    trips.writeBaseline(tripId, estimate.seconds, estimate.queriedAtMs)
                    settle(BaselineStatus.Frozen(tripId, estimate.seconds))
                    return estimate.seconds
                }
            }
            settle(BaselineStatus.Failed(tripId), reason)
            null
        } catch (cause: Throwable) {
            settle(BaselineStatus.Failed(tripId), reason)
            throw cause
        }
    }

    /** Why a retry cannot honestly buy a baseline, or null when it can -- the rider is still there. */
    private suspend fun whyNotAtStart(tripId: Long, fromLat: Double, fromLon: Double): Reason? {
        // Without a latest position there is no way to know the rider is still at the start, so
        // the retry is refused.
        val latest = trips.latestPosition(tripId) ?: return Reason.NO_FIX
        // The limit is inclusive: a rider exactly 200 m from the start may still be retried.
        return if (Geo.distanceMetres(fromLat, fromLon, latest.lat, latest.lon) <= MOVED_LIMIT_METRES) {
            null
        } else {
            Reason.MOVED_AWAY
        }
    }

    private fun label(outcome: EtaOutcome): String = when (outcome) {
        is EtaOutcome.Answer -> outcome.estimate.seconds.toString()
        is EtaOutcome.Http -> if (outcome.code == 0) "null-http" else "null-http${outcome.code}"
        EtaOutcome.Parse -> "null-parse"
        EtaOutcome.Empty -> "null-empty"
        EtaOutcome.Timeout -> "timeout"
    }

    // Locale.US always gives a '.' decimal separator whatever the device locale, for example
    // 37.98372 becomes "37.98".
    private fun Double.twoDp(): String = "%.2f".format(Locale.US, this)

    /** The trip's result (elapsed + Google) once saved, or null if the trip is unknown. */
    suspend fun resultFor(tripId: Long): CarResult? {
        val trip = trips.read(tripId) ?: return null
        return CarComparison.of(trip.arrivedElapsedSeconds, trip.googleSec)?.copy(destName = trip.destName)
    }

    /**
     * Asks the [EtaSource] for a live ETA to [destination]. Returns the estimate, or null when
     * there is no usable answer.
     */
    suspend fun liveEta(
        fromLat: Double,
        fromLon: Double,
        destination: RideDestination,
    ): CarEtaEstimate? {
        // A non-positive estimate is treated as no answer, the same as in freezeOnce.
        return (
            eta.eta(fromLat, fromLon, destination.lat, destination.lon) as? EtaOutcome.Answer
            )?.estimate?.takeIf { it.seconds > 0 }
    }

    /** Forgets a deleted trip's state. */
    fun forget(tripId: Long) {
        // All per-trip state is dropped in one locked step, so no other lock holder sees a
        // half-forgotten trip.
        val watchdog = synchronized(lock) {
            askedAtMs.remove(tripId)
            loops.remove(tripId)
            _baselineStatuses.value = _baselineStatuses.value - tripId
            watchdogs.remove(tripId)
        }
        watchdog?.cancel()
    }

    // The retry list length sets the attempt count (size + 1). The 60 s deadline covers both
    // attempts and the 10 s pause.
    private companion object {
        const val TAG = "QikStart.CarTime"
        /** Delay before each retry; one retry, after 10 s. */
        val RETRY_DELAYS_MS = longArrayOf(10_000L)
        /**
         * Past this much displacement from the start, a retry is pointless: fail instead of
         * freezing an ETA for the wrong place.
         */
        const val MOVED_LIMIT_METRES = 200.0
        /** No trip stays asking past this. */
        const val ASKING_DEADLINE_MS = 60_000L
    }
}
