/*
 * Gives every UI test the same launch order: reset the stub and let the test adjust it, mark
 * phones as touchscreen devices, start the startup provider, drop the static view-model factory,
 * and only then create MainActivity. Changing that order lets the activity's view model see stale
 * stub data or an earlier test's state.
 */
package com.example.hanakori

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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
    /**
     * lazy runs once per JVM: the server starts and the property is set on the first read, so
     * every later test reuses the same address.
     */
    val stub: StubServer by lazy {
        StubServer().start().also { System.setProperty("hanakori.base_url", it.baseUrl) }
    }

    /** Resets the stub and points the app at it; call before anything creates the view model. */
    fun useStub(): StubServer = stub.also { it.reset() }

    val app: HanakoriApplication
        get() = ApplicationProvider.getApplicationContext()

    fun startProviders() {
        // The authority is the package name plus .androidx-startup, the one the androidx-startup
        // library declares in the manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** [prepare] changes the freshly reset stub before the app starts (e.g. its appUpdate entry). */
    fun launch(phone: Boolean = true, prepare: StubServer.() -> Unit = {}): ActivityScenario<MainActivity> {
        // prepare runs after reset, so its changes are not wiped, and before the activity exists
        // to read them.
        useStub().prepare()
        // Television tests pass false and leave the feature unset.
        if (phone) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        startProviders()
        // A device launches in a new process; lifecycle's process-wide factory would still hold an
        // earlier test's Application and hand it to the view model.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Hands a link to the running activity the way a singleTop launch does (onNewIntent). The launch
     * intent is put back afterwards: ActivityScenario finds its activity by that intent.
     */
    fun deliver(scenario: ActivityScenario<MainActivity>, link: String) = scenario.onActivity { activity ->
        val launchIntent = activity.intent
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        activity.intent = launchIntent
    }
}
