package gr.ixbera.qikstart.stubs

import android.os.Bundle
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzk
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Test-side plain stand-in for Google Play services' Maps SDK (Robolectric custom shadow of MapView);
 * not a map: it draws nothing but a grey placeholder.
 *
 * onCreate shows the placeholder instead of the "won't run without Google Play services" message, and
 * getMapAsync hands the callback (posted on the main looper) a GoogleMap over a java.lang.reflect.Proxy
 * IGoogleMapDelegate whose calls (addPolyline, addMarker, clear, uiSettings, moveCamera ...) succeed and
 * return harmless defaults or further proxies (marker, polyline, ui settings delegates). The camera keeps
 * the last position a moveCamera/animateCamera update names (newCameraPosition, newLatLngZoom).
 * CameraUpdateFactory and BitmapDescriptorFactory get proxy creator delegates the same way.
 *
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @RealObject
    private lateinit var mapView: MapView

    private val map by lazy {
        var camera = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
        GoogleMap(proxy(IGoogleMapDelegate::class.java) { m, a ->
            when (m.name) {
                "getCameraPosition" -> camera
                "moveCamera", "animateCamera", "animateCameraWithCallback", "animateCameraWithDurationAndCallback" -> {
                    (ObjectWrapper.unwrap<Any>(a[0] as IObjectWrapper) as? CameraPosition)?.let { camera = it }
                    null
                }
                else -> harmless(m)
            }
        })
    }

    @Implementation
    fun onCreate(savedInstanceState: Bundle?) {
        mapView.setBackgroundColor(0xFFD6D6D6.toInt())
    }

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        initFactories
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    companion object {
        private val initFactories by lazy {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { m, a ->
                ObjectWrapper.wrap<Any>(
                    when (m.name) {
                        "newCameraPosition" -> a[0]!!
                        "newLatLngZoom" -> CameraPosition.fromLatLngZoom(a[0] as LatLng, a[1] as Float)
                        else -> m.name
                    },
                )
            })
            BitmapDescriptorFactory.zza(proxy(zzk::class.java) { m, _ -> ObjectWrapper.wrap(m.name) })
        }

        /** A proxy of [type] answering Object's methods itself and everything else through [answer]. */
        private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
                when (m.name) {
                    "equals" -> self === a?.get(0)
                    "hashCode" -> System.identityHashCode(self)
                    "toString" -> "Stub${type.simpleName}"
                    "asBinder" -> null
                    else -> answer(m, a ?: emptyArray())
                }
            })

        /** Zero, false, "" or a further harmless proxy (e.g. a marker's or polyline's delegate) for [m]'s type. */
        private fun harmless(m: Method): Any? = when (val t = m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            String::class.java -> ""
            IObjectWrapper::class.java -> ObjectWrapper.wrap(Unit)
            else -> if (IInterface::class.java.isAssignableFrom(t)) proxy(t) { m2, _ -> harmless(m2) } else null
        }
    }
}
