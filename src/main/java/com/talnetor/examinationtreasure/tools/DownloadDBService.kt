/*
 * Downloads the database archive from `DATABASE_URL` with a GET request on the `IntentService`
 * worker thread and streams it into `ZIP_PATH`/`ZIP_NAME`. Callers go through `startDownload`,
 * which stores the two callbacks in static fields before starting the service. A later call
 * replaces those callbacks for any download still queued. Both callbacks run on the worker thread.
 */
package com.talnetor.examinationtreasure.tools

import android.app.IntentService
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadDBService: IntentService("DbDownloadService") {
    companion object {
        /**
         * These are assigned only in `startDownload`, which must run before the service handles an
         * intent.
         */
        private lateinit var onDownloadCompleted: () -> Unit
        private lateinit var onDownloadFailed: () -> Unit

        fun startDownload(context: Context, downloadCompleted: () -> Unit, downloadFailed: () -> Unit) {
            onDownloadCompleted = downloadCompleted
            onDownloadFailed = downloadFailed
            context.startService(Intent(context, DownloadDBService::class.java))
        }
    }
    override fun onHandleIntent(intent: Intent?) {

        //链接远程url
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            val url = URL(Constants.DATABASE_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Each limit is 10 seconds and applies to connecting and to each single read, not to
            // the whole transfer.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
//            连接
            connection.doOutput = false
            connection.addRequestProperty("Connection", "Keep-Alive")
            connection.connect()

            // Only status 200 is treated as success; any other code, including other 2xx codes,
            // reports failure.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {

                val file = File(Constants.ZIP_PATH, Constants.ZIP_NAME)
                // `FileOutputStream` below creates the file if it is missing and truncates an
                // existing one, so only the parent directory needs to exist.
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                    if (!file.exists())
                        file.createNewFile()
                }

                inputStream = connection.inputStream
                fileOutputStream = FileOutputStream(file)
                val bytes = ByteArray(8192)
                var read: Int

                // Copies the body in 8192-byte chunks until `read` returns -1 at end of stream.
                do {
                    read = inputStream!!.read(bytes)
                    if (read == -1) break
                    fileOutputStream.write(bytes, 0, read)

                } while (true)

                logE("")
                // The completion callback runs before the `finally` block closes the streams.
                onDownloadCompleted()
                connection.disconnect()

            } else {
                onDownloadFailed()
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, including one partway through the copy, reports failure, and any
            // bytes already written stay in the file.
            logE("exception : $e")
            onDownloadFailed()
        } finally {
            // Each stream is closed in its own try, so a failure closing the input stream still
            // lets the output stream close.
            try {
                inputStream?.close()
            } catch (ignored: Exception) {
            }

            try {
                fileOutputStream?.close()
            } catch (ignored: Exception) {
            }

        }
    }
}
