package com.example.hanakori

import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start: Robolectric creates manifest providers only on first use, so the
 * startup provider (WorkManager's initializer) is created here as a device would at launch.
 */
object TestHost {
    val app: HanakoriApplication
        get() = ApplicationProvider.getApplicationContext()

    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    fun launch(phone: Boolean = true): ActivityScenario<MainActivity> {
        if (phone) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        startProviders()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
