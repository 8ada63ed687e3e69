package gr.ixbera.qikstart.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Helpers for the "Battery optimisation" Settings row. The intent factories
 * and the dispatch decision take no Android context; the actual launch is a
 * separate function that resolves + starts the right intent.
 */
object BatteryOptimisation {

    /**
     * True/false = whether the app is already on the battery-optimisation
     * exempt list (`null` = couldn't determine).
     */
    fun isExempt(context: Context): Boolean? = runCatching {
        // A missing PowerManager or any throw yields null ("unknown") rather than false.
        val pm = context.getSystemService(PowerManager::class.java)
        pm?.isIgnoringBatteryOptimizations(context.packageName)
    }.getOrNull()

    /**
     * The one-tap intent that opens the standard "ignore battery optimisations"
     * sheet for [packageName]. See [intentToOpen] for the dispatch decision.
     */
    fun exemptionIntent(packageName: String): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName"))

    /**
     * Fallback: the app's system details screen, used whenever the direct
     * exemption sheet is unavailable.
     */
    fun appDetailsIntent(packageName: String): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:$packageName"))

    /**
     * Which intent to launch given whether the direct exemption intent
     * actually resolves on this device.
     */
    fun intentToOpen(packageName: String, canResolveExemption: Boolean): Intent =
        when {
            // Spelled out: pick exemptionIntent only when the OS can route it.
            canResolveExemption -> exemptionIntent(packageName)
            else -> appDetailsIntent(packageName)
        }

    /**
     * Launch the best available handler. Resolves [exemptionIntent] first; if
     * no activity answers it, opens [appDetailsIntent] instead. Returns true
     * only if the exemption sheet was started; false otherwise, including when
     * the launch failed.
     */
    fun open(context: Context): Boolean {
        // A throw while resolving counts as "no handler", so the details page is used instead.
        val resolves = runCatching {
            exemptionIntent(context.packageName).resolveActivity(context.packageManager) != null
        }.getOrDefault(false)

        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        val intent = intentToOpen(context.packageName, resolves).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A thrown exception from the launch must report false, not propagate
        // into the tap handler.
        return try {
            context.startActivity(intent)
            // Reports whether the exemption sheet was the one launched, so a successful fallback
            // to the details page still returns false.
            resolves
        } catch (_: Throwable) {
            // Fall back to the app details page if the exemption sheet failed to start.
            if (resolves) {
                // Retry only after the exemption sheet failed; if the details page itself failed,
                // the same launch would fail again. A second failure is swallowed.
                runCatching { context.startActivity(appDetailsIntent(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            false
        }
    }
}
