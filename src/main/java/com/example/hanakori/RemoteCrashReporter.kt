/*
 * Collects crash reports in two ways and queues them as files for a background upload. install
 * runs once per process. It records a start breadcrumb and, on Android 11 and later, turns the
 * newest unseen abnormal process exit into a report. It also wraps the default uncaught-exception
 * handler so a crash is written synchronously before the previous handler runs, and enqueues a
 * unique upload job. Reports are JSON files in a private directory, capped in number, each
 * carrying a snapshot of the shared breadcrumb ring. uploadPendingReports, run by the worker,
 * deletes each file once it is delivered or rejected for good.
 */
package com.example.hanakori

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Process
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.MobileCrashReportRequest
import com.google.gson.Gson
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Matches key=value or key: value pairs for the listed keys, case-insensitive. Group 1 is the key,
 * group 2 the separator with its spaces, and the value runs up to a comma, whitespace, semicolon
 * or ampersand.
 */
private val CRASH_SECRET_RE =
    Regex("(?i)\\b(access_token|authorization|code|cookie|nonce|password|request_id|secret|session|token)(\\s*[=:]\\s*)([^,\\s;&]+)")
/**
 * Matches an authorization value made of a scheme word plus a token. The general pattern alone
 * would stop at the first space and leave the token visible.
 */
private val CRASH_AUTHORIZATION_SECRET_RE =
    Regex("(?i)\\b(authorization\\s*[=:]\\s*)[A-Za-z][\\w-]*\\s+[^,\\s;&]+")
/**
 * Matches a listed key used as a query parameter after ? or &, up to the next &, # or whitespace.
 * An empty value also matches.
 */
private val CRASH_QUERY_SECRET_RE =
    Regex("(?i)([?&](?:access_token|authorization|code|cookie|nonce|password|request_id|secret|session|token)=)[^&#\\s]*")

/**
 * Masks secret values in URL queries and in key=value or key: value pairs, an authorization value
 * with its scheme word ("Bearer x") as a whole. Removes NULs, then truncates; a negative maxLength
 * gives an empty string.
 */
fun sanitizeCrashText(value: String, maxLength: Int): String {
    // Query masking runs first and the authorization pattern before the general one. For example,
    // "authorization: Bearer abc" becomes "authorization: <redacted>", and the later general pass
    // only rewrites <redacted> with itself.
    val sanitized = value
        .replace(CRASH_QUERY_SECRET_RE) { "${it.groupValues[1]}<redacted>" }
        .replace(CRASH_AUTHORIZATION_SECRET_RE) { "${it.groupValues[1]}<redacted>" }
        .replace(CRASH_SECRET_RE) { "${it.groupValues[1]}${it.groupValues[2]}<redacted>" }
        .replace("\u0000", "")
    return sanitized.take(maxLength.coerceAtLeast(0))
}

/**
 * Historical native/ANR exit traces are converted into compact reports,
 * and ordinary Java/Kotlin crashes are persisted synchronously before the previous handler runs.
 * Pending reports are uploaded later by a background worker.
 */
object RemoteCrashReporter {
    /**
     * SharedPreferences file that holds the installation id and the timestamp of the last handled
     * process exit.
     */
    private const val PREFS_NAME = "hanakori_crash_reporting"
    private const val INSTALLATION_ID_KEY = "installation_id"
    private const val LAST_EXIT_TIMESTAMP_KEY = "last_exit_timestamp"
    private const val REPORT_DIRECTORY = "pending_crash_reports"
    private const val UPLOAD_WORK_NAME = "remote_crash_report_upload"
    /**
     * Upper bound on report files kept on disk; persistReport deletes the oldest beyond it.
     */
    private const val MAX_PENDING_REPORTS = 6
    /**
     * Breadcrumb ring size. Once 40 entries are held, each new breadcrumb evicts the oldest.
     */
    private const val MAX_BREADCRUMBS = 40
    /**
     * Character cap on stack traces, applied both when reading exit traces and when sanitizing
     * reports.
     */
    private const val MAX_STACK_LENGTH = 32_000

    /**
     * Guards install and the breadcrumb deque, which is a plain ArrayDeque shared across threads.
     */
    private val lock = Any()
    private val breadcrumbs = ArrayDeque<String>()
    private val gson = Gson()

    /**
     * Volatile so the unlocked check in install sees a value set under the lock by another thread.
     */
    @Volatile private var installed = false

    fun install(application: Application) {
        // Double-checked: the first test skips locking on repeat calls, and the second stops two
        // racing callers from both installing handlers.
        if (installed) return
        synchronized(lock) {
            if (installed) return
            installed = true
            // Recorded before the exit capture so that report's breadcrumb snapshot already holds
            // the start entry.
            breadcrumb("application_start")
            captureHistoricalProcessExit(application)

            // Captured before replacement so each crash is still passed on to the earlier handler.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    // Runs on the crashing thread and writes synchronously, because the process
                    // may end as soon as the handler returns.
                    val report = buildUncaughtExceptionReport(application, thread, throwable)
                    persistReport(application, report)
                } catch (e: Throwable) {
                    // Never prevent the platform from finalizing the original crash.
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    // Without a previous handler the process is killed directly instead of running
                    // on after the crash.
                    Process.killProcess(Process.myPid())
                }
            }
            // Any failure to enqueue is swallowed so crash capture stays installed. The KEEP
            // policy leaves an already queued upload in place.
            runCatching { scheduleUpload(application) }
        }
    }

    fun breadcrumb(value: String) {
        // Each entry is sanitized and capped at 300 chars, blank results are dropped, and it is
        // stored as epochMillis:text.
        val safe = sanitizeCrashText(value, 300)
        if (safe.isBlank()) return
        synchronized(lock) {
            // Evicts oldest first; for example, the 41st breadcrumb removes the first one.
            while (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast("${System.currentTimeMillis()}:$safe")
        }
    }

    /**
     * Returns true when nothing is pending or every file was delivered or discarded. false leaves
     * files on disk and makes the worker retry.
     */
    suspend fun uploadPendingReports(context: Context): Boolean = withContext(Dispatchers.IO) {
        val pending = pendingReportFiles(context)
        if (pending.isEmpty()) return@withContext true
        // The base URL can be overridden through the hanakori.base_url system property.
        val api = HanakoriApiFactory.create(context.applicationContext, System.getProperty("hanakori.base_url") ?: "https://reports.example/").api
        var allSucceeded = true
        for (file in pending) {
            val report = runCatching {
                gson.fromJson(file.readText(Charsets.UTF_8), MobileCrashReportRequest::class.java)
            }.getOrNull()
            // A file that cannot be parsed or has no report id can never be sent, so it is deleted
            // instead of retried.
            if (report == null || report.reportId.isBlank()) {
                deleteReport(file)
                continue
            }
            try {
                val response = api.submitCrashReport(report)
                // A response with success false keeps the file for the next run.
                if (response.success) deleteReport(file) else allSucceeded = false
            } catch (error: HttpException) {
                // Client errors other than 429 count as permanent and drop the report. For
                // example, 400 deletes it while 429 or 503 keeps it for retry.
                if (error.code() in 400..499 && error.code() != 429) {
                    deleteReport(file)
                } else {
                    allSucceeded = false
                }
            } catch (error: Exception) {
                allSucceeded = false
            }
        }
        allSucceeded
    }

    internal fun pendingReportFiles(context: Context): List<File> {
        val directory = reportDirectory(context)
        // A null listing becomes an empty list, and only .json files count, so .tmp files being
        // written are skipped. Files are sorted oldest first, which persistReport relies on when
        // pruning.
        return directory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .sortedBy { it.lastModified() }
    }

    internal fun deleteReport(file: File) {
        runCatching { file.delete() }
    }

    private fun buildUncaughtExceptionReport(
        context: Context,
        thread: Thread,
        throwable: Throwable
    ): MobileCrashReportRequest {
        // Falls back to throwable.toString() if printing the trace itself throws.
        val stackTrace = runCatching {
            StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString()
        }.getOrElse { throwable.toString() }
        // The thread name is prefixed to the message, and the time is taken when the handler runs.
        return baseReport(
            context = context,
            kind = "uncaught_exception",
            exceptionType = throwable.javaClass.name,
            message = "thread=${thread.name}; ${throwable.message.orEmpty()}",
            stackTrace = stackTrace,
            occurredAtMs = System.currentTimeMillis()
        )
    }

    private fun captureHistoricalProcessExit(context: Context) {
        // ApplicationExitInfo needs API 30; older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Any failure here is swallowed so install goes on.
        runCatching {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastSeenExit = preferences.getLong(LAST_EXIT_TIMESTAMP_KEY, 0L)
            val activityManager = context.getSystemService(ActivityManager::class.java) ?: return@runCatching
            // Reads up to 8 recent exits and keeps only the newest one after the stored timestamp.
            // Other unseen exits in that batch are not reported.
            val exit = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
                .filter { it.timestamp > lastSeenExit }
                .maxByOrNull { it.timestamp }
                ?: return@runCatching
            // The marker advances for normal exits too and is committed before the report is
            // written, so each exit is handled at most once.
            preferences.edit().putLong(LAST_EXIT_TIMESTAMP_KEY, exit.timestamp).commit()
            if (!isAbnormalExit(exit.reason)) return@runCatching

            // Only ANR and native-crash exits read a trace; other reasons carry an empty stack
            // trace.
            val trace = when (exit.reason) {
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_CRASH_NATIVE -> exit.readTrace()
                else -> null
            }
            persistReport(
                context,
                baseReport(
                    context = context,
                    kind = "process_exit",
                    exceptionType = processExitReason(exit.reason),
                    message = buildString {
                        append(exit.description.orEmpty())
                        append("; status=").append(exit.status)
                        append("; importance=").append(exit.importance)
                        append("; pss=").append(exit.pss)
                        append("; rss=").append(exit.rss)
                    },
                    stackTrace = trace.orEmpty(),
                    occurredAtMs = exit.timestamp
                )
            )
        }
    }

    /**
     * Returns null when there is no trace stream or reading throws.
     */
    private fun ApplicationExitInfo.readTrace(): String? {
        return try {
            val stream = traceInputStream ?: return null
            stream.bufferedReader(Charsets.UTF_8).use { reader ->
                buildString {
                    val buffer = CharArray(2048)
                    while (length < MAX_STACK_LENGTH) {
                        // Each read is capped by the room left. For example, at 31,000 chars only
                        // 1,000 more are read, so the text never exceeds MAX_STACK_LENGTH.
                        val read = reader.read(buffer, 0, minOf(buffer.size, MAX_STACK_LENGTH - length))
                        if (read <= 0) break
                        append(buffer, 0, read)
                    }
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Reasons reported as crashes; any other exit only moves the stored timestamp.
     */
    private fun isAbnormalExit(reason: Int): Boolean = reason in setOf(
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED
    )

    /**
     * Reasons not listed here keep their numeric code in the name.
     */
    private fun processExitReason(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "android.process_exit.ANR"
        ApplicationExitInfo.REASON_CRASH -> "android.process_exit.CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "android.process_exit.CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "android.process_exit.DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "android.process_exit.EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "android.process_exit.INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "android.process_exit.LOW_MEMORY"
        else -> "android.process_exit.$reason"
    }

    private fun baseReport(
        context: Context,
        kind: String,
        exceptionType: String,
        message: String,
        stackTrace: String,
        occurredAtMs: Long,
        reportId: String = UUID.randomUUID().toString()
    ): MobileCrashReportRequest {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Uses the long version code on API 28 and later and the deprecated int field below that.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
        // Copied under the lock so concurrent breadcrumb calls cannot change the list while the
        // report is built.
        val breadcrumbSnapshot = synchronized(lock) { breadcrumbs.toList() }
        // Text fields are sanitized with per-field length caps; breadcrumbs were already sanitized
        // when recorded.
        return MobileCrashReportRequest(
            reportId = reportId,
            installationId = installationId(context),
            kind = kind,
            exceptionType = sanitizeCrashText(exceptionType, 200),
            message = sanitizeCrashText(message, 1_000),
            stackTrace = sanitizeCrashText(stackTrace, MAX_STACK_LENGTH),
            breadcrumbs = breadcrumbSnapshot,
            deviceManufacturer = sanitizeCrashText(Build.MANUFACTURER, 160),
            deviceModel = sanitizeCrashText(Build.MODEL, 160),
            androidVersion = sanitizeCrashText(Build.VERSION.RELEASE.orEmpty(), 64),
            sdkInt = Build.VERSION.SDK_INT,
            isTv = context.isTelevisionDevice(),
            appVersionCode = versionCode,
            appVersionName = packageInfo.versionName.orEmpty(),
            buildId = BuildConfig.CRASH_BUILD_ID,
            occurredAtMs = occurredAtMs
        )
    }

    private fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = preferences.getString(INSTALLATION_ID_KEY, "").orEmpty()
        // A stored id shorter than 16 chars, including a missing one, is replaced by a new UUID.
        // It is committed synchronously so later reports reuse it.
        if (existing.length >= 16) return existing
        val created = UUID.randomUUID().toString()
        preferences.edit().putString(INSTALLATION_ID_KEY, created).commit()
        return created
    }

    private fun persistReport(context: Context, report: MobileCrashReportRequest) {
        // Pruning runs before the write. With 8 files present, the 3 oldest are deleted, leaving 5
        // plus the new one.
        val directory = reportDirectory(context).apply { mkdirs() }
        // Keep only the newest reports so at most MAX_PENDING_REPORTS exist after this one is written.
        pendingReportFiles(context).dropLast(MAX_PENDING_REPORTS - 1).forEach(::deleteReport)
        val target = File(directory, "${report.reportId}.json")
        val temporary = File(directory, "${report.reportId}.tmp")
        // The report is written to a .tmp file and renamed, so listings, which take only .json,
        // never see a half-written report. If the rename fails, the content is copied and the temp
        // file removed.
        temporary.writeText(gson.toJson(report), Charsets.UTF_8)
        if (!temporary.renameTo(target)) {
            target.writeText(temporary.readText(Charsets.UTF_8), Charsets.UTF_8)
            temporary.delete()
        }
    }

    private fun reportDirectory(context: Context): File = File(context.filesDir, REPORT_DIRECTORY)

    private fun scheduleUpload(context: Context) {
        // The upload runs only while a network connection is available.
        val request = OneTimeWorkRequest.Builder(RemoteCrashUploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
