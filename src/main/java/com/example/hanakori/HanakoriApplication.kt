package com.example.hanakori

import android.app.Application

/**
 * Turns on remote crash reporting as soon as the process starts.
 */
class HanakoriApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteCrashReporter.install(this)
    }
}
