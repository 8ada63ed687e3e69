package gr.ixbera.qikstart.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import gr.ixbera.qikstart.domain.share.GroupRider
import gr.ixbera.qikstart.domain.share.GroupRiders
import gr.ixbera.qikstart.domain.tracking.TrackGap
import gr.ixbera.qikstart.domain.tracking.TrackGaps
import gr.ixbera.qikstart.domain.tracking.TrackPoint

import kotlin.math.atan2
import kotlin.math.ln

import kotlinx.coroutines.delay

/** Consecutive timestamped points further apart than this break the drawn line. */
const val ROUTE_GAP_MS = 30_000L

/**
 * Splits the track wherever two consecutive points, both with a timestamp, are more than
 * [maxGapMs] apart. Points without a timestamp (0) never split the line.
 */
fun routeSegments(points: List<RoutePoint>, maxGapMs: Long = ROUTE_GAP_MS): List<List<RoutePoint>> {
    // An empty track gives no segments at all, not one empty segment, so callers draw nothing for
    // it.
    if (points.isEmpty()) return emptyList()
    val segments = mutableListOf<List<RoutePoint>>()
    var current = mutableListOf(points.first())
    for (i in 1 until points.size) {
        val prev = points[i - 1]
        val next = points[i]
        // The split needs a strictly longer gap: with the 30 000 ms default, points at 0, 10 000,
        // 50 000 and 60 000 ms give two segments, [0, 10 000] and [50 000, 60 000]. A gap of
        // exactly 30 000 ms stays joined, and so does a backwards or zero step, because the
        // difference is then not positive.
        if (prev.atEpochMs > 0L && next.atEpochMs > 0L && next.atEpochMs - prev.atEpochMs > maxGapMs) {
            segments.add(current)
            // The new segment is empty only until the next line adds the current point, so no
            // segment in the result is ever empty.
            current = mutableListOf()
        }
        current.add(next)
    }
    segments.add(current)
    return segments
}

/** The gaps in the track longer than [maxGapMs], as [TrackGaps] reports them. */
fun routeGaps(points: List<RoutePoint>, maxGapMs: Long = ROUTE_GAP_MS): List<TrackGap> =
    TrackGaps.of(points.map { TrackPoint(it.atEpochMs, it.latitude, it.longitude) }, maxGapMs)

/**
 * A ride's recorded track, drawn on Google Maps, with group riders when given.
 *
 * With nothing to draw it shows an explanation card instead, or an empty box while [loading].
 */
@Composable
fun RouteMap(
    points: List<RoutePoint>,
    modifier: Modifier = Modifier,
    /** Shown instead of a message while the route is still coming, so a slow query does not flash "unavailable". */
    loading: Boolean = false,
    /** A route still being recorded: the last point is marked as the rider's current position. */
    isLive: Boolean = false,
    riders: List<GroupRider> = emptyList(),
    /** When set, only the first point is marked, with this title, and no track is drawn. */
    pinTitle: String? = null,
    /** Marks each gap in the track with a label — see [routeGaps]. */
    showGapLabels: Boolean = false,
) {
    // This must run before the check below, or a route that is still loading would briefly show
    // the "no route" card.
    if (points.isEmpty() && riders.isEmpty() && loading) {
        Box(modifier = modifier)
        return
    }
    if (points.isEmpty() && riders.isEmpty()) {
        Box(modifier = modifier) {
            ExplainCard(
                title = "Route map",
                body = "No route was stored for this ride. Route recording arrived after it was " +
                    "recorded, so older rides have no track — new ones will.",
            )
        }
        return
    }

    // The map is shown whenever there is a track or at least one rider, so a ride without points
    // still shows its group.
    MapWithTrack(points, modifier, isLive, riders, pinTitle, showGapLabels)
}

/**
 * The standard map strip — height, rounded clip, point count and gap note.
 *
 * The note about gaps is derived from the points: [routeGaps] returns nothing for a continuous
 * track, and no note is drawn then.
 */
@Composable
fun RouteMapCard(
    points: List<RoutePoint>,
    modifier: Modifier = Modifier,
    heightDp: Int = 260,
) {
    val gaps = remember(points) { routeGaps(points) }
    Column(modifier = modifier) {
        RouteMap(
            points = points,
            loading = false,
            modifier = Modifier
                .fillMaxWidth()
                .height(heightDp.dp)
                .clip(RoundedCornerShape(12.dp)),
            showGapLabels = true,
        )

        if (points.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "${points.size} recorded points. The track is stored only on this phone.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (gaps.isNotEmpty()) {
                Text(
                    text = "The line is broken where the GPS went quiet: " + TrackGaps.durationsPhrase(gaps) + ".",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun MapWithTrack(
    points: List<RoutePoint>,
    modifier: Modifier,
    isLive: Boolean,
    riders: List<GroupRider>,
    pinTitle: String? = null,
    showGapLabels: Boolean = false,
) {
    val context = LocalContext.current
    val trackColour = MaterialTheme.colorScheme.primary.toArgb()
    // The view is created once per composition, and onCreate is called before any other lifecycle
    // call made in the effect below.
    val mapView = remember { MapView(context).apply { onCreate(Bundle()) } }
    var map by remember { mutableStateOf<GoogleMap?>(null) }
    // Set once the map has had time to load; if it is still missing then, a hint is shown.
    var loadFailed by remember { mutableStateOf(false) }
    // Per-view preferences, off by default.
    var courseUp by remember { mutableStateOf(false) }
    var zoomedIn by remember { mutableStateOf(false) }
    // Recomputed only when the points list changes, not on every recomposition.
    val heading = remember(points) { travelBearingDegrees(points) }

    Box(modifier.clip(RoundedCornerShape(12.dp))) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        Surface(
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            shadowElevation = 3.dp,
        ) {
            IconButton(onClick = { zoomedIn = !zoomedIn }) {
                ZoomToggleIcon(zoomedIn)
            }
        }

        Surface(
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            shadowElevation = 3.dp,
        ) {
            IconButton(onClick = { courseUp = !courseUp }) {
                CompassIcon(heading, courseUp)
            }
        }

        // The hint needs both conditions, so a map that arrives after the timeout hides it again.
        if (loadFailed && map == null) {
            Text(
                text = "The map did not load. That usually means the API key is restricted to a " +
                    "different package name or signing certificate — a release build has a different " +
                    "fingerprint from a debug one.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.BottomCenter).padding(10.dp),
            )
        }
    }

    // The MapView's lifecycle is driven by hand: started and resumed on entry, torn down on dispose.
    DisposableEffect(Unit) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    LaunchedEffect(mapView) {
        mapView.getMapAsync { googleMap ->
            googleMap.uiSettings.apply {
                isZoomControlsEnabled = false
                isMapToolbarEnabled = false
            }
            map = googleMap
        }
    }

    LaunchedEffect(Unit) {
        // Runs once per composition: after 8 seconds the hint is allowed, whether or not the map
        // has arrived.
        delay(8_000)
        loadFailed = true
    }

    LaunchedEffect(map, points, courseUp, zoomedIn, riders, showGapLabels) {
        val gmap = map ?: return@LaunchedEffect
        val path = points.map { LatLng(it.latitude, it.longitude) }
        // Returning before clear() leaves whatever the map already shows in place.
        if (path.isEmpty() && riders.isEmpty()) return@LaunchedEffect

        // Every run redraws from scratch, so markers and polylines from earlier runs never stack
        // up.
        gmap.clear()
        if (path.isNotEmpty() && pinTitle != null) {
            // A pin, not a track.
            gmap.addMarker(MarkerOptions().position(path.first()).title(pinTitle))
        } else if (path.isNotEmpty()) {
            // One polyline per stretch of track, so gaps in recording are not bridged by a line.
            for (segment in routeSegments(points)) {
                gmap.addPolyline(
                    PolylineOptions()
                        .addAll(segment.map { LatLng(it.latitude, it.longitude) })
                        .width(12f)
                        .color(trackColour),
                )
            }
            gmap.addMarker(MarkerOptions().position(path.first()).title("Start"))
            gmap.addMarker(
                MarkerOptions()
                    .position(path.last())
                    .title(if (isLive) "You are here" else "End")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)),
            )
            // Gap markers are drawn only on a full track, never on a pin.
            if (showGapLabels) routeGaps(points).forEach { gmap.addGapMarker(context, it) }
        }
        riders.forEach {
            gmap.addMarker(
                MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .title(it.name ?: "Rider")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)),
            )
        }

        // The latest point is the reference for the camera and for the rider radius below.
        val own = path.lastOrNull()
        if (own == null) {
            // No track: centre on the first rider.
            riders.firstOrNull()?.let { r ->
                gmap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(r.latitude, r.longitude), 15f),
                )
            }
        } else if (path.size == 1 && riders.none {
                GroupRiders.metresBetween(it.latitude, it.longitude, own.latitude, own.longitude) <= GROUP_BOUNDS_RADIUS_METRES
            }
        ) {
            // A lone point with no nearby riders is centred at street level.
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(own, 16f))
        } else if (zoomedIn) {
            // About a kilometre around the latest point.
            val span = 1_000.0
            gmap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(own, zoomForSpan(span, mapView.height, own.latitude)),
            )
        } else {
            // Fit the whole track and every rider within GROUP_BOUNDS_RADIUS_METRES of the latest point.
            val bounds = LatLngBounds.Builder().apply {
                // The path is never empty in this branch, so the builder always gets at least one
                // point; build() throws on an empty builder.
                path.forEach { include(it) }
                riders.forEach {
                    if (GroupRiders.metresBetween(it.latitude, it.longitude, own.latitude, own.longitude) <= GROUP_BOUNDS_RADIUS_METRES) {
                        include(LatLng(it.latitude, it.longitude))
                    }
                }
            }.build()
            // 90 is padding in pixels kept clear around the fitted bounds.
            gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 90))
        }
    }

    // Course-up points the camera along the travel bearing; otherwise north is up.
    LaunchedEffect(map, courseUp, heading, points.size) {
        val gmap = map ?: return@LaunchedEffect
        // Without a heading there is nothing to point the view at.
        val bearing = if (courseUp && heading != null) heading else 0f
        // The current target, zoom and tilt are kept, so only the bearing changes. The effect also
        // keys on points.size, so the bearing is applied again when the track grows and is
        // redrawn.
        gmap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder()
                    .target(gmap.cameraPosition.target)
                    .zoom(gmap.cameraPosition.zoom)
                    .bearing(bearing)
                    .tilt(gmap.cameraPosition.tilt)
                    .build(),
            ),
        )
    }
}

@Composable
private fun ExplainCard(title: String, body: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Marks the midpoint of a gap with its label drawn as a bitmap. */
private fun GoogleMap.addGapMarker(context: Context, gap: TrackGap) {
    // The midpoint is the plain average of the two ends' coordinates. A centre anchor puts the
    // middle of the label there, and the z-index raises it above the start, end and rider markers,
    // whose default z-index is 0.
    addMarker(
        MarkerOptions()
            .position(
                LatLng(
                    (gap.fromLatitude + gap.toLatitude) / 2,
                    (gap.fromLongitude + gap.toLongitude) / 2,
                ),
            )
            .icon(gapLabelIcon(context, TrackGaps.label(gap)))
            .anchor(0.5f, 0.5f)
            .title(TrackGaps.label(gap))
            .zIndex(GAP_LABEL_Z),
    )
}

/** A label in white text on its own dark pill. */
private fun gapLabelIcon(context: Context, label: String): BitmapDescriptor {
    val density = context.resources.displayMetrics.density
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Sizes are in dp times density. At density 2 the text is 24 px, with 14 px side padding
        // and 8 px top and bottom padding.
        textSize = 12f * density
        color = android.graphics.Color.WHITE
    }
    val padX = 7f * density
    val padY = 4f * density
    val metrics = textPaint.fontMetrics
    // The coercion keeps both sides at least 1 px, since createBitmap rejects a zero width or
    // height.
    val width = (textPaint.measureText(label) + padX * 2f).toInt().coerceAtLeast(1)
    val height = (metrics.descent - metrics.ascent + padY * 2f).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(242, 32, 33, 36)
    }
    // Half the height as the corner radius makes fully round ends.
    val radius = height.toFloat() / 2f
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, background)
    // Ascent is negative, so the baseline at padY minus ascent puts the top of the text at padY.
    canvas.drawText(label, padX, padY - metrics.ascent, textPaint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

private const val GAP_LABEL_Z = 3f

/**
 * The zoom at which [spanMetres] roughly fills a view [mapHeightPx] pixels tall at
 * [latitudeDegrees], clamped to 2..21.
 *
 * @return 16f when there is no span or no view height to fit.
 */
fun zoomForSpan(spanMetres: Double, mapHeightPx: Int, latitudeDegrees: Double): Float {
    // With no span or no laid-out height there is nothing to fit, so the street-level default is
    // used.
    if (spanMetres <= 0.0 || mapHeightPx <= 0) return 16f
    // 156 543.03392 is the Web Mercator metres per pixel at zoom 0 on the equator, for 256-pixel
    // tiles. Scaling it by cos(latitude) and dividing by the wanted metres per pixel gives 2^zoom.
    // For example, 1 000 m in an 800 px view at the equator needs 1.25 m/px, so the value is about
    // 125 235 and the zoom is about 16.9.
    val metresPerPixel = kotlin.math.cos(Math.toRadians(latitudeDegrees)) * 156_543.03392 /
        (spanMetres / mapHeightPx)
    if (metresPerPixel <= 0) return 16f
    return (ln(metresPerPixel) / ln(2.0)).toFloat().coerceIn(2f, 21f)
}

/**
 * The direction of travel in compass degrees, taken from the last point back to the most recent
 * earlier point at least 15 metres away; null when there is no such point.
 */
fun travelBearingDegrees(points: List<RoutePoint>): Float? {
    if (points.size < 2) return null
    val here = points.last()
    // The last point itself is skipped. Each earlier point is tried from newest back until one is
    // far enough away.
    for (i in points.indices.reversed().drop(1)) {
        val back = points[i]
        val dLat = here.latitude - back.latitude
        val dLng = here.longitude - back.longitude
        // This is a flat approximation: 111 320 m per degree of latitude, with longitude shrunk by
        // cos(latitude). A step of 0.0001° of latitude is about 11 m, below the threshold.
        val metres = kotlin.math.hypot(
            dLat * 111_320.0,
            dLng * 111_320.0 * kotlin.math.cos(Math.toRadians(here.latitude)),
        )
        // Points closer than 15 m are passed over, so the bearing always comes from a stretch at
        // least that long.
        if (metres >= 15.0) {
            // atan2 over (east, north) gives a compass bearing: 0 = north, 90 = east.
            return ((Math.toDegrees(atan2(dLng * kotlin.math.cos(Math.toRadians(here.latitude)), dLat)) + 360.0) % 360.0).toFloat()
        }
    }
    // Reached when every earlier point lies within 15 m of the last one.
    return null
}

/** How far from the latest point a rider can be and still be included in the fitted camera bounds. */
private const val GROUP_BOUNDS_RADIUS_METRES = 3_000.0
