package gr.ixbera.qikstart.ui.components

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Gates its content behind the phone's own lock, using the device credential prompt.
 *
 * If the lock cannot be enforced on this device, the content is shown instead.
 */
@Composable
fun AppLockGate(
    /** The rider's intent (settings switch). null while it is not yet known; nothing is
     *  rendered until then. */
    lockEnabled: Boolean?,
    /** Plain words for the prompt: "your rides and your places". */
    what: String,
    modifier: Modifier = Modifier,
    /** Device truth. null means "read it here". */
    device: AppLockPolicy.Device? = null,
    /** Launch the prompt on arrival. */
    autoPrompt: Boolean = true,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Read once per context. A device passed in takes precedence and skips the read.
    val device = device ?: remember(context) { AppLockPolicy.read(context) }
    // In-memory only, so it needs no persistence and is locked again on every cold start.
    val unlocked = remember(lockEnabled) { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // A credential prompt only returns OK on success.
        if (result.resultCode == Activity.RESULT_OK) unlocked.value = true
    }

    // true is passed because lockEnabled is already checked, so only the device state can still
    // turn locking off.
    val shouldLock = lockEnabled == true && AppLockPolicy.shouldLock(true, device)

    when {
        // Render nothing until the setting is known, so no frame of unlocked content is painted first.
        lockEnabled == null -> Unit

        // Once unlocked, content stays shown until lockEnabled changes, because the remembered
        // flag is keyed on it and starts false again.
        !shouldLock || unlocked.value -> content()

        else -> {
            if (autoPrompt) {
                // Keyed on Unit, so recomposition never re-launches the prompt. It fires again
                // only when this branch is left and entered again.
                LaunchedEffect(Unit) { attempt(context, what, unlocked, launcher) }
            }
            LockedPanel(
                what = what,
                onUnlock = { attempt(context, what, unlocked, launcher) },
                modifier = modifier,
            )
        }
    }
}

/**
 * Asks for the device credential. When that cannot happen, this unlocks rather than leaving the
 * gate shut.
 */
private fun attempt(
    context: Context,
    what: String,
    unlocked: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // The safe cast means a missing service also yields a null intent, which unlocks below.
    val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // The platform returns null here when no secure screen lock is set. The title and body are
    // what the system prompt shows.
    val intent = manager?.createConfirmDeviceCredentialIntent(APP_LOCK_TITLE, lockPromptText(what))

    if (intent == null) {
        // No credential to ask for anywhere. Open, do not seal the rider out of their own data:
        // an unenforceable lock degrades to no lock.
        unlocked.value = true
        return
    }
    // A launch that throws falls open the same way as a null intent, so the rider is never left
    // facing a panel whose button cannot work.
    runCatching { launcher.launch(intent) }.onFailure { unlocked.value = true }
}

const val APP_LOCK_TITLE = "Locked"

/** The prompt body and the panel share this, so they say the same thing. */
fun lockPromptText(what: String): String =
    "QikStart asks for your phone's lock before showing $what, because that is where the rides and the places you ride to are kept."

/** Shown in the panel, not the system prompt. */
const val APP_LOCK_OFF_NOTE =
    "This is your phone's own lock, not a QikStart password. Turn it off in Settings > Data at any time."

const val APP_LOCK_UNLOCK = "Unlock"

@Composable
private fun LockedPanel(
    what: String,
    onUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(APP_LOCK_TITLE, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            text = lockPromptText(what),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(18.dp))
        Button(onClick = onUnlock) { Text(APP_LOCK_UNLOCK) }
        Spacer(Modifier.height(10.dp))
        Text(
            text = APP_LOCK_OFF_NOTE,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
