/*
 * Tests the remote crash reporter: capturing process exits and uncaught exceptions as pending
 * report files on disk, masking secrets in their text, and uploading them through a WorkManager
 * worker to the stub. startProcess imitates a fresh process. It resets the reporter's private
 * installed flag by reflection, sets a recording handler in the place of the platform's, and
 * installs the reporter over it, so a crash passes through the reporter before it reaches the
 * recorded handler. pending() lists the report files, which the tests count before and after
 * uploads. restoreHandler puts the real default handler back after each test, because the tests
 * replace it for the whole JVM.
 */
package com.example.hanakori

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(AndroidJUnit4::class)
class CrashReportingTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app get() = TestHost.app
    private val platformHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Each entry is the number of report files already on disk when the platform handler ran,
     * which shows that the report is written before the chain continues.
     */
    private val pendingAtPlatformHandler = mutableListOf<Int>()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(platformHandler)

    /** A process start: the reporter installs over the platform's handler (here one that records). */
    private fun startProcess() {
        // installed is a static field, hence the null receiver; resetting it lets install below
        // act as it would on a new process.
        RemoteCrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> pendingAtPlatformHandler += pending().size }
        // The test WorkManager has to exist before install, because the upload work is enqueued
        // during install.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        RemoteCrashReporter.install(app)
    }

    /**
     * Calls whichever default handler is installed; after startProcess, that is the reporter's.
     */
    private fun crash(message: String) =
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

    private fun pending() = RemoteCrashReporter.pendingReportFiles(app)

    @Test
    fun exitsAndUncaughtExceptionsArePersistedSanitisedAndUploadedAtStart() {
        // Records an ANR exit from one minute earlier whose trace contains a session value.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis() - 60_000).setTraceInputStream("main blocked, session=s1".byteInputStream()).build(),
        )
        startProcess()
        val upload = WorkManager.getInstance(app).getWorkInfosForUniqueWork("remote_crash_report_upload").get()
        // Installing queued exactly one upload under the unique work name.
        assertEquals(WorkInfo.State.ENQUEUED, upload.single().state)
        RemoteCrashReporter.breadcrumb("open https://streaming.example/cb?code=abc123&x=1")
        crash("claim failed token=secret42")
        // The platform handler saw two files: the exit report and this exception's report.
        assertEquals(listOf(2), pendingAtPlatformHandler)

        // Launching the app lets the queued upload run; the wait ends once no report file is left.
        TestHost.launch().use { composeRule.waitUntil(10_000) { composeRule.waitForIdle(); pending().isEmpty() } }
        val reports = TestHost.stub.crashReports.associateBy { it["kind"].asString }
        assertEquals("android.process_exit.ANR", reports.getValue("process_exit")["exception_type"].asString)
        // session=s1 arrives at the stub as session=<redacted>.
        assertEquals("main blocked, session=<redacted>", reports.getValue("process_exit")["stack_trace"].asString)
        val report = reports.getValue("uncaught_exception")
        assertEquals("java.lang.IllegalStateException", report["exception_type"].asString)
        // The message is prefixed with the crashing thread's name, and the token value is masked.
        assertEquals("thread=${Thread.currentThread().name}; claim failed token=<redacted>", report["message"].asString)
        // Each breadcrumb has a prefix before its first colon, which is cut off so only the
        // recorded text is compared.
        val breadcrumbs = report["breadcrumbs"].asJsonArray.map { it.asString.substringAfter(':') }
        // application_start is present although the test never added it; the URL's code value is
        // masked while x=1 is kept.
        assertTrue(breadcrumbs.containsAll(listOf("application_start", "open https://streaming.example/cb?code=<redacted>&x=1")))
    }

    @Test
    fun workerKeepsReportsOnServerAndNetworkFailuresAndDropsRejectedOnes() {
        startProcess()
        val stub = TestHost.useStub()
        // Eight crashes leave six files, so the reporter keeps no more than six pending reports.
        repeat(8) { crash("crash $it") }
        assertEquals(6, pending().size)
        val worker = TestListenableWorkerBuilder<RemoteCrashUploadWorker>(app).build()

        // Nothing listens on port 1 of the loopback, so the upload fails at the network level; the
        // finally block restores the stub's URL for the later runs.
        System.setProperty("hanakori.base_url", "http://127.0.0.1:1/")
        try {
            assertEquals(Result.retry(), runBlocking { worker.doWork() })
        } finally {
            System.setProperty("hanakori.base_url", stub.baseUrl)
        }
        // A network failure deletes no report.
        assertEquals(6, pending().size)

        // With the next upload answered 503, five reports are accepted and one stays on disk, and
        // the worker asks for a retry.
        stub.failNext("videos/api/mobile/crash-reports", 503)
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
        assertEquals(listOf(1, 5), listOf(pending().size, stub.crashReports.size))

        // A 422 rejection discards the remaining report instead of keeping it, and the worker
        // succeeds; the stub still holds five.
        stub.failNext("videos/api/mobile/crash-reports", 422)
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals(listOf(0, 5), listOf(pending().size, stub.crashReports.size))
    }

    @Test
    fun crashTextIsMaskedCleanedAndCut() {
        // The values of session, Cookie and password are masked up to the next separator, while
        // the keys and the other parameters stay.
        assertEquals(
            "GET /a?session=<redacted>&page=2 Cookie: <redacted>; password = <redacted>, ok",
            sanitizeCrashText("GET /a?session=s1&page=2 Cookie: sid=9; password = p4ss, ok", 200),
        )
        // For Authorization and proxy-authorization, in colon or equals form, the whole value
        // including its scheme is masked.
        assertEquals(
            "401 Authorization: <redacted>, proxy-authorization=<redacted>",
            sanitizeCrashText("401 Authorization: Bearer abc.123, proxy-authorization=Basic dXNlcjpw", 200),
        )
        // Control characters are removed before the text is cut: a, NUL, b, c becomes abc and is
        // then cut to ab at limit 2.
        assertEquals("ab", sanitizeCrashText("a\u0000bc", 2))
        // A negative limit gives an empty result.
        assertEquals("", sanitizeCrashText("abc", -1))
    }
}
