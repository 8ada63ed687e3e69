package gr.ixbera.qikstart.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.compare.CarComparisonRepository
import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.data.share.JoinFailure
import gr.ixbera.qikstart.data.share.ShareRepository
import gr.ixbera.qikstart.data.share.ShareState
import gr.ixbera.qikstart.data.update.LatestRelease
import gr.ixbera.qikstart.data.update.LatestReleaseSource
import gr.ixbera.qikstart.domain.RecordingState
import gr.ixbera.qikstart.domain.TripFacts
import gr.ixbera.qikstart.domain.compare.CarComparison
import gr.ixbera.qikstart.domain.compare.CarResult
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.compare.LiveEta
import gr.ixbera.qikstart.domain.compare.RideDestination
import gr.ixbera.qikstart.domain.scoring.LiveScore
import gr.ixbera.qikstart.domain.scoring.LiveScoreRules
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.share.GroupCode
import gr.ixbera.qikstart.domain.share.GroupRider
import gr.ixbera.qikstart.domain.share.ShareName
import gr.ixbera.qikstart.domain.weather.WeatherSource
import gr.ixbera.qikstart.domain.weather.WeatherState
import gr.ixbera.qikstart.service.RecordingService
import gr.ixbera.qikstart.ui.components.RoutePoint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * State for the record screen: exposes the container's recorder and forwards the user's Start / Stop
 * intents to the recording service.
 */
class RecordViewModel @JvmOverloads constructor(
    app: Application,
    /** Where [refreshWeather] gets the forecast; defaults to the container's. */
    private val weatherSource: WeatherSource = (app as QikStartApplication).container.weather,
    /** The rider-to-rider group for this ride; defaults to the container's. */
    private val shareSession: ShareRepository = (app as QikStartApplication).container.share,
    /** The "is there a newer release" lookup; defaults to the container's. */
    private val updateSource: LatestReleaseSource = (app as QikStartApplication).container.updateChecker,
) : AndroidViewModel(app) {

    /**
     * Every default argument and this line cast the Application to QikStartApplication, so
     * building this view-model under any other Application type throws ClassCastException.
     */
    private val container = (app as QikStartApplication).container

    /** The shared recorder's state. */
    val state: StateFlow<RecordingState> = container.recorder.state

    /** Live lean angle, in degrees. */
    val lean: StateFlow<Float> = container.recorder.leanDegrees

    /** The ride's route as it is recorded. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val route: StateFlow<List<RoutePoint>> =
        container.recorder.state.flatMapLatest { recordingState ->
            // Every state that carries a trip id observes that trip's points, so the route stays shown
            // while paused, pending end or finished.
            when (recordingState) {
                is RecordingState.Recording -> container.trips.observePoints(recordingState.tripId)
                is RecordingState.Paused -> container.trips.observePoints(recordingState.tripId)
                is RecordingState.Finished -> container.trips.observePoints(recordingState.tripId)
                is RecordingState.PendingEnd -> container.trips.observePoints(recordingState.tripId)
                // Idle emits one empty list, so collectors still get a value and any drawn route
                // clears.
                RecordingState.Idle -> flowOf(emptyList<TripPointEntity>())
            }
        }.map { points ->
            // Keeps the order and count of the points, copying latitude, longitude and timestamp from
            // each entity.
            points.map { RoutePoint(it.latitude, it.longitude, it.atEpochMs) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The forecast; Loading at first, Disabled when weather is turned off. */
    private val _weather = MutableStateFlow<WeatherState>(WeatherState.Loading)
    val weather: StateFlow<WeatherState> = _weather.asStateFlow()

    /** The forecast fetch in flight, cancelled by the next [refreshWeather]. */
    private var weatherJob: Job? = null

    /**
     * The update the check found, or null when the app is current, it hasn't looked yet, or this
     * version has been dismissed.
     */
    private val _availableUpdate = MutableStateFlow<LatestRelease?>(null)
    val availableUpdate: StateFlow<LatestRelease?> = _availableUpdate.asStateFlow()

    /** Set once per view-model — the version check runs a single time, not on every call. */
    private var updateChecked = false

    /** Facts of the ride just finished. */
    private val _finishedFacts = MutableStateFlow<TripFacts?>(null)
    val finishedFacts: StateFlow<TripFacts?> = _finishedFacts.asStateFlow()

    /** Whether "Set up a group" is on for the ride about to start — toggled before Start is pressed. */
    private val _shareThisRide = MutableStateFlow(false)
    val shareThisRide: StateFlow<Boolean> = _shareThisRide.asStateFlow()

    /** The pending [setShareThisRide] begin, cancelled by the next toggle. */
    private var shareJob: Job? = null

    /** The code the rider has entered to "Join a group" instead. */
    private val _joinCode = MutableStateFlow("")
    val joinCode: StateFlow<String> = _joinCode.asStateFlow()

    /** True while a join is in flight. */
    private val _joining = MutableStateFlow(false)
    val joining: StateFlow<Boolean> = _joining.asStateFlow()

    /** Plain-English problem with [joinCode], or null when it looks fine. */
    private val _joinProblem = MutableStateFlow<String?>(null)
    val joinProblem: StateFlow<String?> = _joinProblem.asStateFlow()

    /** Whether "Beat the car" is on for the ride about to start. Off by default. */
    private val _beatTheCar = MutableStateFlow(false)
    val beatTheCar: StateFlow<Boolean> = _beatTheCar.asStateFlow()

    /** Which catalogued destination the rider pointed this ride at; null = no explicit pick. */
    private val _destinationId = MutableStateFlow<String?>(null)

    /** The destinations the rider has catalogued. */
    val destinations: StateFlow<List<DestinationPreset>> = container.destinations.all
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The resolved selection — the explicit pick, else the first catalogued. */
    val selectedDestination: StateFlow<DestinationPreset?> =
        combine(destinations, _destinationId) { all, id ->
            all.firstOrNull { it.id == id } ?: all.firstOrNull()
        }.stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5_000), null,
        )

    /**
     * The car's live remaining-duration estimate during a "beat the car" ride, in whole minutes, refreshed
     * every [LIVE_ESTIMATE_TICK_MS]. Null when not in a car race.
     */
    private val _liveEstimateMinutes = MutableStateFlow<Int?>(null)
    val liveEstimateMinutes: StateFlow<Int?> = _liveEstimateMinutes.asStateFlow()

    /** Wall-clock of the last live car re-estimate, for the cadence. */
    private var lastLiveEstimateAtMs: Long? = null

    /** The race destination of the current ride, captured at Start; null when there is no race. */
    private var rideDestination: RideDestination? = null

    /** The trip the "beat the car" ask was last opened for — see the state collector in init. */
    private var askingTripId: Long? = null

    /**
     * The car-race result for the ride, re-read every [ARRIVAL_POLL_MS]; null without one. Ids are
     * resolved in order; each lookup finishes before the next id is taken.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val arrival: StateFlow<CarResult?> = container.recorder.state.map { recordingState ->
        // Every state except Idle has a trip id, so only Idle maps to null.
        when (recordingState) {
            is RecordingState.Recording -> recordingState.tripId
            is RecordingState.Paused -> recordingState.tripId
            is RecordingState.Finished -> recordingState.tripId
            is RecordingState.PendingEnd -> recordingState.tripId
            RecordingState.Idle -> null
        }
    }.distinctUntilChanged().flatMapLatest { tripId ->
        // Never ends on its own. It emits first, then waits 5 s, until flatMapLatest cancels it
        // for the next trip id.
        flow {
            do {
                emit(tripId)
                delay(ARRIVAL_POLL_MS)
            } while (true)
        }
    }.map { tripId ->
        // A null id skips the lookup. Otherwise the lookup runs on the IO dispatcher, and the
        // result is emitted after returning to the collector's context.
        tripId?.let { id -> withContext(Dispatchers.IO) { container.carComparison.resultFor(id) } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The riders in the current group. */
    val riders: StateFlow<List<GroupRider>> = shareSession.riders

    /** The recording state seen on the previous emission — see the collector in init. */
    private var previousState: RecordingState = RecordingState.Idle

    /** The car baseline for the ride currently running — null when there is nothing to say. */
    val carBaseline: StateFlow<CarComparisonRepository.BaselineStatus?> = combine(
        container.recorder.state,
        container.carComparison.baselineStatuses,
    ) { recordingState, statuses ->
        val tripId = when (recordingState) {
            is RecordingState.Recording -> recordingState.tripId
            is RecordingState.Paused -> recordingState.tripId
            else -> null
        }
        // rideDestination is a plain field, not a flow, so changing it does not re-emit by itself.
        // It only shows up on the next recorder-state or baseline-status emission.
        carBaselineFor(
            tripId,
            rideDestination != null,
            tripId?.let { statuses[it] },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Runs before the property initialisers below this block, so nothing in it may read
     * pillionNames, _selectedPillion, share or liveScore.
     */
    init {
        refreshWeather()

        // Fires on every recording-state change. Besides capturing a Finished ride's facts (and
        // refreshing the forecast), this is also where the "Beat the car" ask is opened and cleared:
        // a ride that started with a destination picked opens the ask once per trip, and a Finished
        // trip, or a change back to Idle from a non-Idle state, clears the whole ride-local ask, so
        // it can't leak into the next ride.
        viewModelScope.launch {
            // A StateFlow hands its current value to a new collector first. Because previousState
            // starts as Idle, a ride that is already Finished when this view-model is created
            // still loads its facts once.
            container.recorder.state.collect { recordingState ->
                // Recording and Paused keep whatever facts are already loaded, so a pause doesn't blank
                // the finished-ride card.
                _finishedFacts.value = when (recordingState) {
                    // Load on Finished; clear on Idle; and hold steady through flickers.
                    is RecordingState.Finished -> container.recorder.facts(recordingState.tripId)
                    RecordingState.Idle -> null
                    else -> _finishedFacts.value
                }
                if (recordingState is RecordingState.Finished && previousState !is RecordingState.Finished) {
                    refreshWeather()
                }
                // Clear the ride-local ask once a ride is winding down — a finished ride,
                // or a change back to Idle from a non-Idle state.
                val fellToIdle = recordingState is RecordingState.Idle &&
                    previousState !is RecordingState.Idle
                if (recordingState is RecordingState.Finished || fellToIdle) {
                    _shareThisRide.value = false
                    _joinCode.value = ""
                    _joinProblem.value = null
                    _beatTheCar.value = false
                    _destinationId.value = null
                    _liveEstimateMinutes.value = null
                    // Clearing the destination here also stops a later Recording for a new trip from
                    // reopening the ask unless a destination is picked again.
                    rideDestination = null
                    askingTripId = null
                }
                // Open the car/bike ask when a destination-picked ride is recording. Keyed on
                // the trip, not the Recording edge, so a flicker or pause can't replace an
                // answer you've already given; a *new* trip re-opens it.
                if (recordingState is RecordingState.Recording && rideDestination != null &&
                    recordingState.tripId != askingTripId
                ) {
                    askingTripId = recordingState.tripId
                    container.carComparison.beginAsking(recordingState.tripId)
                }
                // This must stay last: fellToIdle reads the previous emission, so writing it earlier would
                // make every Idle look like a repeat and skip the clear.
                previousState = recordingState
            }
        }

        // Live in-ride car estimate: every [LIVE_ESTIMATE_TICK_MS] while a "beat the car" ride runs, re-estimate
        // the car's ETA from the rider's newest point to the destination; [LiveEta.due] paces the actual work.
        // A missing estimate leaves the last shown number in place.
        viewModelScope.launch {
            // The tick is only how often the conditions are checked. LiveEta.due decides whether
            // enough time has passed for real work.
            while (true) {
                delay(LIVE_ESTIMATE_TICK_MS)
                val recordingState = container.recorder.state.value
                val dest = rideDestination
                val tripId = when (recordingState) {
                    is RecordingState.Recording -> recordingState.tripId
                    is RecordingState.Paused -> recordingState.tripId
                    else -> null
                }
                // No race or no running trip clears the number, and continue skips the cadence
                // check, so lastLiveEstimateAtMs is left untouched.
                if (dest == null || tripId == null) { _liveEstimateMinutes.value = null; continue }
                // Turning the setting off mid-ride also clears the shown number rather than
                // freezing it.
                if (!container.settings.liveCarEstimateNow()) { _liveEstimateMinutes.value = null; continue }
                val nowMs = System.currentTimeMillis()
                if (!LiveEta.due(lastLiveEstimateAtMs, nowMs)) continue
                // With no point recorded yet, the timestamp is not stamped, so the next tick tries
                // again instead of waiting out a full cadence.
                val newest = withContext(Dispatchers.IO) { container.trips.latestPoint(tripId) } ?: continue
                // Stamped before the estimate call, so a null estimate still uses up this slot and
                // the previous number stays on screen until the next due tick.
                lastLiveEstimateAtMs = nowMs
                val estimate = withContext(Dispatchers.IO) {
                    // Live ETA from the latest recorded point to the ride's destination.
                    container.carComparison.liveEta(newest.latitude, newest.longitude, dest)
                }
                estimate?.let { _liveEstimateMinutes.value = CarComparison.minutesRounded(it.seconds.toLong()).toInt() }
            }
        }
    }

    /** The pillion names the rider kept in Settings — the quick-pick row; empty when they keep none. */
    val pillionNames: StateFlow<List<String>> = container.settings.pillionNames
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Who is riding pillion this ride, handed to the service at Start. Null = solo / undecided. */
    private val _selectedPillion = MutableStateFlow<String?>(null)
    val selectedPillion: StateFlow<String?> = _selectedPillion.asStateFlow()

    /** The rider-to-rider group's live state, straight from the share repository. */
    val share: StateFlow<ShareState> = shareSession.state

    /**
     * The live score for the running ride, recomputed against the persisted points so far every
     * [LIVE_SCORE_INTERVAL_MS]; the first refresh is immediate.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val liveScore: StateFlow<LiveScore> = container.recorder.state.map { state ->
        // Only an active recording counts; paused, pending-end and finished states behave like
        // Idle and emit null.
        (state as? RecordingState.Recording)?.tripId
    }.distinctUntilChanged().flatMapLatest { tripId ->
        flow {
            do {
                emit(tripId)
                delay(LIVE_SCORE_INTERVAL_MS)
            } while (true)
        }
    }.map { tripId ->
        // No trip yet: an empty score without touching the database. Scoring reads the trip DB on
        // IO, so each id is scored before the next is taken.
        if (tripId == null) LiveScoreRules.of(null, 0.0, 0)
        else withContext(Dispatchers.IO) { liveScoreFor(tripId) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LiveScoreRules.of(null, 0.0, 0))

    /** Scores the running ride [tripId] so far, with the pillion config when it carries a passenger. */
    private suspend fun liveScoreFor(tripId: Long): LiveScore {
        val input = container.trips.liveScoringInputs(tripId)
        // The pillion config may be absent, so it falls back to default ScoringConfig(). The
        // rider path uses scoringConfigNow() as is.
        val cfg = if (input.isPillion) {
            container.settings.pillionScoringConfigNow() ?: RideScoring.ScoringConfig()
        } else {
            container.settings.scoringConfigNow()
        }
        // The motion seconds are the bucket count, not the speed count.
        return LiveScoreRules.of(
            score = RideScoring.score(input.buckets, input.speeds, input.distanceMetres, cfg),
            distanceMetres = input.distanceMetres,
            motionSeconds = input.buckets.size,
        )
    }

    /** Re-reads the forecast, unless weather is turned off in Settings; a newer call cancels the one in flight. */
    fun refreshWeather() {
        // Cancelling the older fetch means a slow earlier forecast can never overwrite a newer
        // one.
        weatherJob?.cancel()
        weatherJob = viewModelScope.launch {
            if (!container.settings.weatherEnabledNow()) {
                _weather.value = WeatherState.Disabled
                return@launch
            }
            // Keep showing the last good forecast while refreshing.
            if (_weather.value !is WeatherState.Ready) _weather.value = WeatherState.Loading
            _weather.value = weatherSource.forecast()
        }
    }

    /**
     * Check for a newer release, once, and surface it as a dismissible banner. Silent by design: no release,
     * a version we already dismissed, or a running app that's current all leave [availableUpdate] null. Any
     * failure just leaves the banner absent; the update check is not allowed to crash the app.
     */
    fun checkForUpdates() {
        // The flag is set before the coroutine starts, so repeated calls do nothing, even when the
        // first fetch fails. A failed check is not retried during this view-model's life.
        if (updateChecked) return
        updateChecked = true
        viewModelScope.launch {
            val latest = try {
                updateSource.fetch()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                null
            }
            // Nothing found shows nothing; only a release newer than this build (version code 55) is offered.
            if (latest == null || latest.versionCode <= 55) return@launch
            // A version the rider dismissed stays dismissed.
            if (container.settings.updateDismissedVersionNow() == latest.versionCode) return@launch
            _availableUpdate.value = latest
        }
    }

    /** Hide the banner and remember the dismissal so this version isn't offered again. */
    fun dismissUpdate(versionCode: Int) {
        // The banner hides at once while the dismissal is saved in the background. The check never
        // re-runs here because updateChecked stays true.
        _availableUpdate.value = null
        viewModelScope.launch { container.settings.setUpdateDismissedVersion(versionCode) }
    }

    /** Name who's pillioning, or clear it with null. */
    fun selectPillion(name: String?) = viewModelScope.launch {
        _selectedPillion.value = name
    }

    /**
     * Toggle "Set up a group" for the ride about to start. On: begin the group now under the active vehicle's
     * name. Off: cancel a pending begin and, between rides, stop the group.
     */
    fun setShareThisRide(on: Boolean) {
        // Repeating the current value returns early, so a second "on" does not cancel and restart
        // a begin already in flight.
        if (_shareThisRide.value == on) return
        _shareThisRide.value = on
        shareJob?.cancel()   // the latest tap wins — an off never leaves an on's create racing behind it
        shareJob = null
        // "Off" stops the group only while Idle. During a ride, turning it off only cancels a
        // pending begin.
        if (on) {
            shareJob = viewModelScope.launch {
                val active = container.vehicles.ensureActiveVehicle()
                shareSession.beginNow(ShareName.compose(active.make, active.model, active.name))
            }
        } else if (container.recorder.state.value is RecordingState.Idle) {
            // Off between rides — the group should leave now, not at the next Start.
            shareSession.stopBeforeRide()
        }
    }

    /** Live edit of the join row: the box only ever holds a normalised code of at most 8 characters. */
    fun setJoinCode(raw: String) {
        // The cap is applied after normalising, so the 8 characters are counted on the normalised
        // form.
        val code = GroupCode.normalise(raw).take(GroupCode.LENGTH)
        _joinCode.value = code
        // While typing, the problem is checked with the two-argument form. joinNow and start use
        // the one-argument check.
        _joinProblem.value = GroupCode.problem(code, false)
    }

    /** Clear the join row — also the "I changed my mind, ride on my own" escape. */
    fun clearJoinCode() {
        _joinCode.value = ""
        // An empty code also means start() skips the join entirely.
        _joinProblem.value = null
    }

    /**
     * Join the typed code's group now (rather than at the next Start). Validates first so a half-typed code
     * shows a reason instead of a round-trip; a failed join reports plainly.
     */
    fun joinNow() {
        val code = _joinCode.value
        // An invalid code returns here without touching the network or the joining flag.
        GroupCode.problem(code)?.let { problem ->
            _joinProblem.value = problem
            return
        }
        viewModelScope.launch {
            _joining.value = true
            // The finally block clears joining even when join throws or the coroutine is
            // cancelled.
            val failure = try {
                val active = container.vehicles.ensureActiveVehicle()
                shareSession.join(code, ShareName.compose(active.make, active.model, active.name))
            } finally {
                _joining.value = false
            }
            // A successful join yields null, which also clears any earlier problem text.
            _joinProblem.value = failure?.let(::joinProblemText)
        }
    }

    /**
     * This is a when expression, so it must cover every JoinFailure. A new case stops compilation
     * until it gets its own text.
     */
    private fun joinProblemText(failure: JoinFailure): String = when (failure) {
        JoinFailure.NotFound ->
            "No ride is using that code. Check it, or clear it to ride on your own."
        JoinFailure.Full ->
            "That ride is full — it already has as many riders as it can hold."
        JoinFailure.Unreachable ->
            "Could not reach the server to join. Check the code and your signal, or clear it to ride on your own."
    }

    /** Toggle "Beat the car" for the ride about to start; read when Start is pressed. */
    fun setBeatTheCar(on: Boolean) {
        _beatTheCar.value = on
    }

    /** Point this ride at a catalogued destination. */
    fun selectDestination(id: String) {
        _destinationId.value = id
    }

    /** Revoke the group's share. */
    fun revokeShare(): Job? = shareSession.revokeNow()

    /**
     * The steps run in order: resolve the vehicle, join if a code is typed, snapshot the race,
     * then start the service. An early return leaves the service unstarted.
     */
    fun start() {
        viewModelScope.launch {
            val active = container.vehicles.ensureActiveVehicle()
            // The rider's display name for the group, used both to join and to host.
            val riderName = ShareName.compose(active.make, active.model, active.name)
            // A typed join code blocks the start until it is valid and the join succeeds; joining counts as
            // sharing this ride.
            val code = _joinCode.value
            // Only a non-empty code triggers a join. clearJoinCode is the way back to a solo
            // start.
            val joinRequested = code.isNotEmpty()
            if (joinRequested) {
                GroupCode.problem(code)?.let { problem ->
                    _joinProblem.value = problem
                    return@launch      // don't start a half-typed ride
                }
                // Clears stale text from an earlier attempt before the round-trip.
                _joinProblem.value = null
                _joining.value = true
                val failure = try {
                    shareSession.join(code, riderName)
                } finally {
                    _joining.value = false
                }
                if (failure != null) {
                    _joinProblem.value = joinProblemText(failure)
                    return@launch      // no ride on a dead code (the rider can clear it and start solo instead)
                }
            }
            // A successful join counts as sharing even when the "Set up a group" toggle is off.
            val shareWithGroup = joinRequested || _shareThisRide.value
            // The race destination only when "Beat the car" is on and a destination is resolved.
            val beatTheCar = _beatTheCar.value
            // This reads the cached value. Under WhileSubscribed it is only resolved while
            // something collects selectedDestination, and a null here gives a ride without a race.
            val selected = selectedDestination.value
            val destination = if (beatTheCar && selected != null) {
                RideDestination(name = selected.name, lat = selected.lat, lon = selected.lon)
            } else {
                null
            }
            // Snapshot the race for the live estimate, then mark the picked destination as used.
            rideDestination = destination
            // Without this reset, the first estimate of a new ride would be paced by the previous
            // ride's timestamp.
            lastLiveEstimateAtMs = null  // reset the live-estimate cadence for this ride
            // Only a racing ride marks its destination used. selected is non-null whenever
            // destination is.
            destination?.let { container.destinations.markUsed(selected?.id) }
            RecordingService.start(
                getApplication<Application>(), active.id, _selectedPillion.value,
                shareWithGroup,
                // The group name only when sharing.
                if (shareWithGroup) riderName else null,
                destination,
            )
        }
    }

    /** User pressed Stop. */
    fun stop() = viewModelScope.launch { container.recorder.stopManually() }

    /** Undo from the snackbar: put the ride back on the road. */
    fun undo() = viewModelScope.launch { container.recorder.undoPendingEnd() }

    /** "Finish now": end the pending ride right away instead of waiting out the discard window. */
    fun finishNow() = viewModelScope.launch { container.recorder.finishPendingEndNow() }

    /**
     * Toss the pending-end ride (an accidental Stop). Also revokes the group's share — a discarded ride's
     * group shouldn't outlive it.
     */
    fun discard() = viewModelScope.launch {
        shareSession.revokeNow()
        container.recorder.discardPendingEnd()
    }

    /** Clear the Finished summary. */
    fun acknowledge() = viewModelScope.launch { container.recorder.acknowledgeFinished() }

    /**
     * Arrival and the car estimate share a 5 s beat, while the score refreshes more often, every 2
     * s.
     */
    private companion object {
        /** How often [arrival] is re-read while a ride runs. */
        const val ARRIVAL_POLL_MS = 5_000L

        /** The car's live remaining-duration estimate refresh cadence during a race. */
        const val LIVE_ESTIMATE_TICK_MS = 5_000L

        /** How often [liveScore] is re-read while a ride runs. */
        const val LIVE_SCORE_INTERVAL_MS = 2_000L
    }
}

/**
 * Which baseline the compare card should show right now, or `null` for "none".
 *
 * Without an active trip or a destination there is nothing to compare;
 * otherwise the published status is shown.
 */
internal fun carBaselineFor(
  tripId: Long?,
  hasDestination: Boolean,
  published: CarComparisonRepository.BaselineStatus?,
): CarComparisonRepository.BaselineStatus? = if (tripId == null || !hasDestination) null else published
