/*
 * Collects the runtime permissions recording needs and shows the background-location explanation
 * dialog. rememberSystemPermissionRequester wraps the platform multiple-permission launcher as a
 * PermissionRequester that holds one pending result callback. rememberFirstRidePermissions pairs
 * that requester with a ContextCompat grant check to build a FirstRidePermissions.
 * FirstRideBackgroundPrompt draws the dialog from that object's explainingBackground flag and
 * sends the button taps back to it. missingRecordingPermissions takes the grant check and SDK
 * level as parameters.
 */
package gr.ixbera.qikstart.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

const val BACKGROUND_LOCATION_ALLOW = "Allow"
const val BACKGROUND_LOCATION_LATER = "Not now"
const val BACKGROUND_LOCATION_TITLE = "One more thing: location in the background"
const val BACKGROUND_LOCATION_WHY = "QikStart records with the screen off and the phone in your pocket, so Android needs location set to \"Allow all the time\". Without it a ride stops recording when you lock the phone."

@Composable
internal fun rememberSystemPermissionRequester(): PermissionRequester {
  // Only one callback is held, so a second launch before the first result arrives replaces the
  // first caller's callback.
  var pending by remember { mutableStateOf<((Map<String, Boolean>) -> Unit)?>(null) }
  val launcher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { grants ->
    val callback = pending
    // Cleared before invoking, so a later result cannot re-run a callback that has already been
    // answered.
    pending = null
    callback?.invoke(grants)
  }
  // Keyed on the launcher, so callers keep the same requester across recompositions.
  return remember(launcher) {
    PermissionRequester { permissions, onResult ->
      pending = onResult
      launcher.launch(permissions.toTypedArray())
    }
  }
}

/**
 * Permissions still needed before recording: fine location (requested together
 * with coarse), plus notifications on Android 13 and later.
 */
@VisibleForTesting
internal fun missingRecordingPermissions(
  has: (String) -> Boolean,
  sdkInt: Int = Build.VERSION.SDK_INT,
): List<String> = buildList {
  // Coarse is added whenever fine is missing, even if coarse is already granted; for example, on
  // SDK 33 with nothing granted the list is fine, coarse, notifications.
  if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
  }
  // Below TIRAMISU (33), notifications are never listed.
  if (sdkInt >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
    add(Manifest.permission.POST_NOTIFICATIONS)
  }
}

@Composable
internal fun rememberFirstRidePermissions(): FirstRidePermissions {
  val context = LocalContext.current
  val requester = rememberSystemPermissionRequester()
  return remember(requester, context) {
    FirstRidePermissions(
      requester = requester,
      has = { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
      },
    )
  }
}

@Composable
internal fun FirstRideBackgroundPrompt(permissions: FirstRidePermissions) {
  // Composes nothing unless the explanation is wanted; dismissing and "Not now" both go to
  // dismissBackground.
  if (!permissions.explainingBackground) return
  AlertDialog(
    onDismissRequest = permissions::dismissBackground,
    title = { Text(BACKGROUND_LOCATION_TITLE) },
    text = { Text(BACKGROUND_LOCATION_WHY) },
    confirmButton = { TextButton(onClick = permissions::allowBackground) { Text(BACKGROUND_LOCATION_ALLOW) } },
    dismissButton = { TextButton(onClick = permissions::dismissBackground) { Text(BACKGROUND_LOCATION_LATER) } },
  )
}
