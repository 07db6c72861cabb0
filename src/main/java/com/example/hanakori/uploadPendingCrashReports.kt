/*
 * Lets any Application start the upload of stored crash reports through RemoteCrashReporter.
 */
package com.example.hanakori

import android.app.Application

suspend fun Application.uploadPendingCrashReports() {
    RemoteCrashReporter.uploadPendingReports(this)
}
