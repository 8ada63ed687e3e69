package gr.ixbera.qikstart.ui.components

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Decides whether the app should ask for re-authentication, and how,
 * based on the device's screen lock.
 */
object AppLockPolicy {

    /** Which kind of re-auth prompt the app should show, if any. */
    enum class Method {
        /** No secure screen lock exists at all — nothing to ask for. */
        NONE,

        /** A real screen lock exists — show the system PIN/pattern/password prompt. */
        DEVICE_CREDENTIAL,
    }

    /** Just the facts [method] needs, so callers can test it without a real device. */
    data class Device(
        val hasSecureLock: Boolean,
        val hasBiometric: Boolean,
        val sdkInt: Int = Build.VERSION.SDK_INT,
    )

    /**
     * Whether a prompt should be shown: the lock must be enabled and [method]
     * must not be [Method.NONE], so a lock toggled on without a screen lock
     * in place is ignored rather than locking the user out.
     */
    fun shouldLock(enabled: Boolean, device: Device): Boolean =
        enabled && method(device) != Method.NONE

    /**
     * [Method.DEVICE_CREDENTIAL] as long as some secure screen lock exists,
     * otherwise [Method.NONE]. [Device.hasBiometric] and [Device.sdkInt] are
     * not taken into account.
     */
    fun method(device: Device): Method =
        if (!device.hasSecureLock) {
            Method.NONE
        } else {
            Method.DEVICE_CREDENTIAL
        }

    /** Reads [method]'s inputs from the real platform (vs [Device], which tests pass in directly). */
    fun read(context: Context): Device {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val pm = context.packageManager
        // This checks only whether the hardware feature is declared, not whether anything is
        // enrolled. [method] ignores it either way.
        val biometric =
            pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ||
                pm.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                pm.hasSystemFeature(PackageManager.FEATURE_FACE)
        // sdkInt is left to its default, the running device's SDK level.
        return Device(hasSecureLock = km?.isDeviceSecure ?: false, hasBiometric = biometric)
    }

    /**
     * A human-readable explanation for why nothing will be prompted at all,
     * or null when a prompt will actually appear.
     */
    fun unavailableReason(device: Device): String? =
        when (method(device)) {
            // The text mentions a fingerprint, yet it is shown only when no secure lock exists,
            // whatever sensors are present.
            Method.NONE ->
                "This phone has no screen lock set up, so there is no PIN or fingerprint to ask for. Set one in Android's settings first."

            // Null means a prompt will appear. Because this `when` is exhaustive, a new [Method]
            // value must get its own branch here.
            Method.DEVICE_CREDENTIAL -> null
        }
}
