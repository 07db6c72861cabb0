/*
 * Streams an app update package from downloadUrl into app-private storage and returns a
 * ReadyToInstall state holding a FileProvider URI. The first chunk read is checked with
 * isValidApkChunk before anything is written. Progress is published on the main thread no more
 * than about every 180 ms. All network and file work runs on the IO dispatcher, and every failure
 * is raised as an exception through error().
 */
package com.example.hanakori

import android.app.Application
import android.os.Environment
import androidx.core.content.FileProvider
import com.example.hanakori.data.AppUpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun HanakoriViewModel.downloadAppUpdate(
    app: Application,
    update: AppUpdateInfo,
    fileName: String,
    downloadUrl: String
): AppUpdateDownloadState = withContext(Dispatchers.IO) {
    // Uses an "updates" folder under the cache directory when getExternalFilesDir returns null,
    // meaning external storage is unavailable.
    val downloadsDir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(app.cacheDir, "updates")
    downloadsDir.mkdirs()
    val target = File(downloadsDir, fileName)
    // Removes any earlier copy under the same name before the new download is written.
    if (target.exists()) target.delete()

    val request = Request.Builder()
        .url(downloadUrl)
        .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
        .header("User-Agent", "Hanakori/$appVersionName Android")
        .header("Referer", baseUrl)
        .build()

    // execute() blocks the thread, which is why the body runs on Dispatchers.IO; use closes the
    // response on every path, including thrown errors.
    apiClient.httpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            error(app.getString(R.string.update_download_http_error, response.code))
        }
        val body = response.body ?: error(app.getString(R.string.update_download_empty_body))
        val contentType = body.contentType()?.toString().orEmpty()
        // If the server reports an unknown length (-1), the size comes from update.fileSizeBytes;
        // if that is also 0 or negative, totalBytes becomes 0.
        val remoteSize = body.contentLength().takeIf { it > 0L } ?: update.fileSizeBytes
        val totalBytes = if (remoteSize > 0L) remoteSize else 0L
        var downloadedBytes = 0L
        var validated = false
        var lastPublishedAt = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        body.byteStream().use { input ->
            target.outputStream().use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // A download started again cancels this one: it stops here.
                    ensureActive()
                    // Only the first chunk is checked, so a non-package response fails before any
                    // of its bytes reach the file.
                    if (!validated) {
                        validated = true
                        if (!isValidApkChunk(buffer, read, contentType)) {
                            error(app.getString(R.string.update_download_not_apk))
                        }
                    }
                    output.write(buffer, 0, read)
                    downloadedBytes += read
                    val now = System.currentTimeMillis()
                    // Throttle progress updates, but always report the final chunk.
                    if (now - lastPublishedAt > 180L || downloadedBytes == totalBytes) {
                        lastPublishedAt = now
                        // The ViewModel's download state is only changed on the main thread.
                        withContext(Dispatchers.Main) {
                            publishDownloadProgress(update, downloadedBytes, totalBytes)
                        }
                    }
                }
            }
        }
        // An empty stream never enters the loop, so validated stays false and this error is
        // raised.
        if (!validated || target.length() <= 0L) {
            error(app.getString(R.string.update_download_empty_body))
        }
        // getUriForFile throws if no provider with this authority is declared for the package.
        val uri = FileProvider.getUriForFile(
            app,
            "${app.packageName}.fileprovider",
            target
        )
        // When the total size was unknown (0), the file's length is reported as the total, so the
        // progress reads as complete.
        AppUpdateDownloadState(
            update = update,
            status = AppUpdateDownloadStatus.ReadyToInstall,
            bytesDownloaded = target.length(),
            totalBytes = totalBytes.takeIf { it > 0L } ?: target.length(),
            localUri = uri
        )
    }
}
