package gr.ixbera.qikstart.stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Test-side stand-in for Google Play services' fused location provider (Robolectric custom shadow).
 *
 * LocationServices.getFusedLocationProviderClient(...) returns a java.lang.reflect.Proxy client that
 * implements only requestLocationUpdates(LocationRequest, LocationCallback, Looper) and
 * removeLocationUpdates(LocationCallback): it forwards android.location.LocationManager GPS_PROVIDER
 * updates (fed in tests by ShadowLocationManager.simulateLocation) to the LocationCallback as
 * LocationResult.create(listOf(location)). Every other client method throws UnsupportedOperationException.
 *
 * Register globally (src/test/resources/robolectric.properties: shadows=gr.ixbera.qikstart.stubs.ShadowLocationServices)
 * or per test (@Config(shadows = [ShadowLocationServices::class])).
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        // Static methods of the real class need *static* shadow methods: @JvmStatic is required
        // (without it Robolectric silently runs the real method).
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fakeClient(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = fakeClient(activity)

        // callback -> stand-in listener, shared by all clients of one LocationManager (as GMS keys
        // updates by callback, not by client instance). @Resetter is not called for custom shadows
        // (only for annotation-processed ones), so the state is tied to the test's LocationManager.
        private var owner: LocationManager? = null
        private val active = HashMap<LocationCallback, LocationListener>()

        private fun registry(lm: LocationManager): HashMap<LocationCallback, LocationListener> {
            if (owner !== lm) { active.clear(); owner = lm } // new test (new Application) -> fresh state
            return active
        }

        private fun fakeClient(context: Context): FusedLocationProviderClient {
            val app = context.applicationContext
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { proxy, method, args -> invoke(app, lm, proxy, method, args ?: emptyArray()) } as FusedLocationProviderClient
        }

        private fun invoke(app: Context, lm: LocationManager, proxy: Any, m: Method, a: Array<Any?>): Any? {
            val p = m.parameterTypes.toList()
            return when {
                m.name == "requestLocationUpdates" &&
                    p == listOf(LocationRequest::class.java, LocationCallback::class.java, Looper::class.java) -> {
                    // ShadowLocationManager does not check permissions; the host would, so check here.
                    if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) throw SecurityException("stub FusedLocationProviderClient: no ACCESS_FINE/COARSE_LOCATION granted")
                    val callback = a[1] as LocationCallback
                    val looper = a[2] as Looper? ?: Looper.myLooper() ?: Looper.getMainLooper()
                    registry(lm).remove(callback)?.let { lm.removeUpdates(it) } // re-request replaces, as in GMS
                    val listener = LocationListener { loc -> callback.onLocationResult(LocationResult.create(listOf(loc))) }
                    registry(lm)[callback] = listener
                    // minTime/minDistance 0, not the request's interval: ShadowLocationManager drops a fix
                    // whose Location.elapsedRealtimeNanos is < minTime after the last delivered one.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper)
                    Tasks.forResult<Void>(null)
                }
                m.name == "removeLocationUpdates" && p == listOf(LocationCallback::class.java) -> {
                    registry(lm).remove(a[0] as LocationCallback)?.let { lm.removeUpdates(it) }
                    Tasks.forResult<Void>(null)
                }
                m.declaringClass == Any::class.java -> when (m.name) {
                    "equals" -> proxy === a[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "FakeFusedLocationProviderClient@" + Integer.toHexString(System.identityHashCode(proxy))
                }
                else -> throw UnsupportedOperationException("stub FusedLocationProviderClient: $m")
            }
        }
    }
}
