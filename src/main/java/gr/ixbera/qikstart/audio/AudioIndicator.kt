package gr.ixbera.qikstart.audio

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import gr.ixbera.qikstart.R
import gr.ixbera.qikstart.domain.indicator.AudioConditions
import gr.ixbera.qikstart.domain.indicator.IndicatorCadence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Soft two-tone audio pulse played while recording, when enabled.
 *
 * Ticks are timed by the shared [IndicatorCadence] policy, and the tone of
 * each blip is picked by [IndicatorCadence.noteFor]. A blip is skipped when
 * the current system conditions call for silence.
 */
class AudioIndicator(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    private val toneA: Int = pool.load(context, R.raw.indicator_a, 1)
    private val toneB: Int = pool.load(context, R.raw.indicator_b, 1)

    private var job: Job? = null
    /** Index of the next blip, used to pick its tone. */
    private var sequence: Long = 0
    /** Wall-clock time of the last blip, for the minimum-spacing guard. */
    private var lastBlipAtMs: Long = 0

    /** Start/stop the pulse loop as the run state and opt-in change. */
    fun update(recording: Boolean, enabled: Boolean) {
        if (recording && enabled) ensureRunning() else stop()
    }

    private fun ensureRunning() {
        if (job != null) return
        sequence = 0
        lastBlipAtMs = 0
        job = scope.launch {
            // Each tick waits for the next grid line given by `delayToNextTick`.
            while (isActive) {
                delay(IndicatorCadence.delayToNextTick(System.currentTimeMillis()))
                val nowMs = System.currentTimeMillis()
                // Skip the blip if one played less than 250 ms ago or the
                // conditions call for silence.
                if (nowMs - lastBlipAtMs >= IndicatorCadence.MIN_QUIET_GAP_MS && !conditions().shouldStaySilent) {
                    val note = IndicatorCadence.noteFor(sequence)
                    pool.play(if (note == 0) toneA else toneB, VOLUME, VOLUME, 1, 0, 1f)
                    lastBlipAtMs = nowMs
                    sequence++
                }
            }
        }
    }

    private fun stop() {
        job?.cancel()
        job = null
    }

    fun release() {
        stop()
        pool.release()
    }

    /**
     * Live system conditions that may silence the pulse. Any query that fails
     * counts as false.
     */
    private fun conditions(): AudioConditions {
        val am = audioManager
            ?: return AudioConditions()
        val dnd = runCatching {
            context.getSystemService(NotificationManager::class.java)
                ?.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
        }.getOrDefault(false)
        val inCall = runCatching {
            val mode = am.mode
            mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        }.getOrDefault(false)
        // Any other app playing audio.
        val media = runCatching { am.isMusicActive }.getOrDefault(false)
        val muted = runCatching {
            am.isStreamMute(AudioManager.STREAM_MUSIC)
        }.getOrDefault(false)
        return AudioConditions(
            inCall,
            media,
            dnd,
            muted,
        )
    }

    private companion object {
        const val VOLUME = 0.6f
    }
}
