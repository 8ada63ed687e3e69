package gr.ixbera.qikstart.ui.screens

import android.Manifest
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drives the permission journey in two stages.
 *
 * Stage 1 requests the missing recording permissions.
 *
 * Stage 2 is the background-location explainer. It is surfaced only once
 * precise location is granted, background location is not yet granted, and
 * the OS has background location at all (API 29+). Background location itself
 * is requested only when the user accepts the explainer.
 */
class FirstRidePermissions(
    private val requester: PermissionRequester,
    private val has: (String) -> Boolean,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    /**
     * Compose state read by the screen. Only this class changes it.
     */
    var explainingBackground by mutableStateOf(false)
        private set

    fun start() {
        // sdkInt is passed so the missing set can depend on API level. An empty set skips the
        // system dialog entirely.
        val missing = missingRecordingPermissions(has, sdkInt)
        if (missing.isEmpty()) {
            explainBackgroundIfDue()
        } else {
            requester.request(missing) {
                // Explain only when precise location actually landed.
                if (has(Manifest.permission.ACCESS_FINE_LOCATION)) explainBackgroundIfDue()
            }
        }
    }

    /** User taps Allow on the explainer — the only place background is requested. */
    fun allowBackground() {
        // Hidden before the request so the explainer does not linger under the system dialog. The
        // empty callback means a denial also leaves it hidden.
        explainingBackground = false
        requester.request(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) { }
    }

    /** User taps "Not now". */
    fun dismissBackground() {
        explainingBackground = false
    }

    private fun explainBackgroundIfDue() {
        // Background location exists only from API 29.
        if (sdkInt < Build.VERSION_CODES.Q) return
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) return
        if (has(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) return
        explainingBackground = true
    }
}
