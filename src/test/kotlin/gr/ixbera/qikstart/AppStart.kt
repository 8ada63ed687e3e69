package gr.ixbera.qikstart

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import gr.ixbera.qikstart.stubs.StubServers
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSensor

/**
 * The start: launches QikStartApplication + MainActivity under Robolectric and plays the host's
 * part, nothing more. Not a test (surefire's default includes do not match its name); run it as
 *   mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dqs.steps="tap:Start;tap:Trips"
 * Steps (separated by ';'): tap:TEXT[#N] (a text or content description; #N the Nth such), type:LABEL=VALUE,
 * wait:MS, back, gps:LAT,LON[,KMH], drive:SECONDS,KMH (a fix and an accelerometer sample each second,
 * heading north), accel:X,Y,Z, notify:ACTION (a notification action's button), pick:PATH (answers
 * the pending document request with that file), result:ok|cancel (answers any other pending request).
 * As the host it starts the outside servers' replacements (stubs/StubServers) for each
 * `qikstart.server.<name>` not set already and points the app at them, runs the services the app starts,
 * answers permission requests (granted, or denied with -Dqs.permissions=deny), reports a screen lock
 * with -Dqs.secure=true, and delivers GPS fixes (through stubs/ShadowLocationServices) and sensor events.
 * After each step it prints the activities the app started, copies the files they hand over into
 * target/start/, prints the texts on screen and writes target/start/step-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide, Robolectric's own window width: at any greater width a text field inside a dialog
// window re-requests layout on every pass under Robolectric (robolectric/robolectric#8460), so
// Compose never reports idle and no dialog with a text field could be used from the start.
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0
    private var answered: Any? = null
    private val requests = ArrayList<ShadowActivity.IntentForResult>()
    private var lat = 37.9838
    private var lon = 23.7275
    private var fixTime = System.currentTimeMillis()

    private val app get() = rule.activity.application
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test
    fun start() {
        val dir = File(System.getProperty("qs.outDir", "target"), "start").apply { mkdirs() }
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
            .forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        // The phone's Settings app, which answers the battery-exemption request.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "RequestIgnoreBatteryOptimizations" } },
        )
        if (System.getProperty("qs.secure") == "true") {
            shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).apply {
                setIsDeviceSecure(true); setIsDeviceSecure(0, true); setIsKeyguardSecure(true)
            }
        }
        val steps = System.getProperty("qs.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(dir, 0, "launch")
        steps.forEachIndexed { i, step ->
            perform(step)
            opened(dir)
            show(dir, i + 1, step)
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        val nums = { arg.split(',').map { it.trim().toDouble() } }
        when (verb) {
            "tap" -> {
                val nth = arg.substringAfterLast('#', "").toIntOrNull()
                val label = if (nth == null) arg else arg.substringBeforeLast('#')
                val named = hasText(label) or hasContentDescription(label, substring = true)
                val clickable = rule.onAllNodes(named and hasClickAction())
                val node = (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else rule.onAllNodes(named))[(nth ?: 1) - 1]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            "type" -> rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))[0]
                .performTextReplacement(arg.substringAfter('='))
            "wait" -> pass(arg.toLong())
            "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            "gps" -> nums().let { fix(it[0], it[1], it.getOrElse(2) { 0.0 }) }
            "drive" -> nums().let { (seconds, kmh) ->
                repeat(seconds.toInt()) {
                    lat += kmh / 3.6 / 111_320.0
                    fix(lat, lon, kmh)
                    accel(0f, 0f, SensorManager.GRAVITY_EARTH)
                    pass(1_000)
                }
            }
            "accel" -> nums().let { accel(it[0].toFloat(), it[1].toFloat(), it[2].toFloat()) }
            "notify" -> {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }
                    .first { it.title.toString().equals(arg, ignoreCase = true) }.actionIntent.send()
            }
            "pick" -> {
                val before = screenTexts()
                answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                // The app reads the picked file in the background: give it a few seconds to show what it found.
                for (i in 0 until 12) { settle(); if (screenTexts() != before) break }
            }
            "result" -> answer(null, if (arg == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            else -> error("unknown step '$step'")
        }
        settle()
    }

    /** A GPS fix as the receiver would report it. */
    private fun fix(latitude: Double, longitude: Double, kmh: Double) {
        lat = latitude; lon = longitude
        fixTime += 1_000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude
            speed = (kmh / 3.6).toFloat(); accuracy = 5f; time = fixTime
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun accel(x: Float, y: Float, z: Float) {
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
    }

    private fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Lets the app's background work land, doing the host's part whenever it is asked for. */
    private fun settle() {
        repeat(4) {
            runServices()
            answerPermissions()
            rule.waitForIdle()
            Thread.sleep(100)
        }
        rule.waitForIdle()
    }

    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private fun answerPermissions() {
        val activity = rule.activity
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val grant = System.getProperty("qs.permissions", "grant") != "deny"
        val names = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        println("host: ${if (grant) "granted" else "denied"} ${names.joinToString()}")
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        @Suppress("DEPRECATION")
        rule.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, names, results) }
    }

    /** Answers the newest pending request for a result (of [action], when given) as the opened activity would. */
    private fun answer(action: String?, resultCode: Int, data: Intent?) {
        val request = requests.last { action == null || it.intent.action == action }
        requests.remove(request)
        println("host: answered ${request.intent.action} with ${if (resultCode == Activity.RESULT_OK) "OK" else "CANCELED"}${data?.data?.let { " $it" } ?: ""}")
        shadowOf(rule.activity).receiveResult(request.intent, resultCode, data)
    }

    /** Prints what the app opened since the last step and copies the files it handed over into [dir]. */
    private fun opened(dir: File) {
        generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }
            .filter { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toCollection(requests)
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            val chooser = started.action == Intent.ACTION_CHOOSER
            val intent = if (chooser) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
            println(
                "host: opened ${if (chooser) "a chooser (${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}) for " else ""}" +
                    "${intent.action} data=${intent.data} type=${intent.type}" +
                    (intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { " text=\"$it\"" } ?: ""),
            )
            val streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                ?: listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            streams.forEach { uri ->
                val file = File(dir, uri.lastPathSegment!!)
                app.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                println("host: copied $uri to $file (${file.length()} bytes)")
                if (intent.type.orEmpty().startsWith("text/")) file.useLines { lines -> lines.take(3).forEach { println("  ${it.take(160)}") } }
            }
        }
    }

    private fun show(dir: File, index: Int, step: String) {
        println("=== $index: $step ===")
        screenTexts().forEach { println(it) }
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Dialogs are windows of their own: dim the screen and draw each one centred over it.
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.map { windows.getRootView(it) }.filter { it !== root && it.isShown }.forEach { view ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(dir, "step-$index.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $file")
    }

    companion object {
        /** The outside servers' local replacements, up before the app builds its clients. */
        @JvmStatic
        @BeforeClass
        fun servers() {
            StubServers.startAll(keepSet = true)
            listOf("share", "eta", "geocode", "weather", "update").forEach { println("host: $it server ${System.getProperty("qikstart.server.$it")}") }
        }
    }

    private fun screenTexts(): List<String> = buildList {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[field] $it") }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.toString()) }
            node.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    }
}
