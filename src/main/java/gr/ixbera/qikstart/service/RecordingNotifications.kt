package gr.ixbera.qikstart.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import gr.ixbera.qikstart.R
import gr.ixbera.qikstart.domain.RecordingState

/**
 * The ongoing ride notification of [RecordingService]: one per recording state, with
 * actions that send the ride controls back to the service. Tapping it opens the app.
 */
object RecordingNotifications {
    private const val CHANNEL_ID = "recording"
    /** The id [RecordingService] promotes to the foreground with. */
    const val ID = 4201

    fun ensureChannel(context: Context) {
        manager(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ride recording", NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun build(context: Context, state: RecordingState): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ride_notification)
            .setOnlyAlertOnce(true)
            .setOngoing(state !is RecordingState.Finished)
            .setContentIntent(
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
                },
            )
        when (state) {
            is RecordingState.Recording -> builder.setContentTitle("Recording ride")
                .setContentText(facts(state.distanceMetres, state.movingSeconds))
                .addAction(action(context, "Pause", RecordingService.ACTION_PAUSE))
                .addAction(action(context, "Stop", RecordingService.ACTION_STOP))
            is RecordingState.Paused -> builder.setContentTitle("Ride paused")
                .setContentText(facts(state.distanceMetres, state.movingSeconds))
                .addAction(action(context, "Resume", RecordingService.ACTION_RESUME))
                .addAction(action(context, "Stop", RecordingService.ACTION_STOP))
            is RecordingState.PendingEnd -> builder.setContentTitle("Ride ending in ${state.secondsRemaining} s")
                .setContentText("Stationary for a while")
                .addAction(action(context, "Undo", RecordingService.ACTION_UNDO))
                .addAction(action(context, "Finish now", RecordingService.ACTION_STOP))
            is RecordingState.Finished -> builder.setContentTitle("Ride saved").setAutoCancel(true)
            RecordingState.Idle -> builder.setContentTitle("Starting ride")
        }
        return builder.build()
    }

    /** Shows [state]; Idle has nothing to show and clears the notification. */
    fun update(context: Context, state: RecordingState) {
        if (state is RecordingState.Idle) manager(context).cancel(ID)
        else manager(context).notify(ID, build(context, state))
    }

    private fun facts(distanceMetres: Double, movingSeconds: Long): String =
        "%.1f km · %d:%02d moving".format(distanceMetres / 1000, movingSeconds / 60, movingSeconds % 60)

    private fun action(context: Context, title: String, action: String): NotificationCompat.Action =
        NotificationCompat.Action(
            0, title,
            PendingIntent.getService(
                context, 0,
                Intent(context, RecordingService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
