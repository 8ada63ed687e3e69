package gr.ixbera.qikstart

import android.app.Application
import com.google.android.gms.maps.MapsInitializer
import gr.ixbera.qikstart.data.export.DataExporter
import gr.ixbera.qikstart.di.AppContainer
import kotlinx.coroutines.launch

class QikStartApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        runCatching { MapsInitializer.initialize(this) }

        container.applicationScope.launch {
            // Sweep generated export files from any prior run.
            runCatching { DataExporter.exportsDir(cacheDir).deleteRecursively() }
            // Recover a trip left open by a previous run.
            runCatching { container.recorder.recoverOpenTrip() }
        }
    }
}
