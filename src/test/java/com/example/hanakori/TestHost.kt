package com.example.hanakori

import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.hanakori.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start: one stub server for the whole run (the app reads its address from
 * the hanakori.base_url property once), reset before each launch. Robolectric creates manifest
 * providers only on first use, so the startup provider (WorkManager's initializer) is created
 * here as a device would at launch.
 */
object TestHost {
    val stub: StubServer by lazy {
        StubServer().start().also { System.setProperty("hanakori.base_url", it.baseUrl) }
    }

    /** Resets the stub and points the app at it; call before anything creates the view model. */
    fun useStub(): StubServer = stub.also { it.reset() }

    val app: HanakoriApplication
        get() = ApplicationProvider.getApplicationContext()

    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    fun launch(phone: Boolean = true): ActivityScenario<MainActivity> {
        useStub()
        // AndroidViewModelFactory keeps the first Application in a static; Robolectric makes a new
        // one per test, so the cached factory would hand view models a stale Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (phone) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        startProviders()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
