/*
 * Creates the app's single Station once per main process and exposes it to services and workers;
 * the local-model process returns early, so station stays uninitialized there and reading it would
 * throw.
 */
package com.norveren.gadgetwatch

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.norveren.localmodels.LocalModels
import io.beldavex.pebblekit2.client.DefaultPebbleAndroidAppPicker

// Configuration.Provider lets WorkManager start on first use where no androidx.startup provider runs.
class GadgetApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    lateinit var station: Station
        private set

    override fun onCreate() {
        super.onCreate()
        if (LocalModels.isModelProcess(this)) return

        LocalModels.get(this)

        // Keep the library from selecting the watchapp automatically.
        DefaultPebbleAndroidAppPicker.getInstance(this).setEnableAutoSelect(false)
        station = Station(this)
        station.start()
        BackgroundDelivery.setup(this)
    }
}
