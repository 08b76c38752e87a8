/*
 * Resumes an HTTP download into a local file by sending the length of any file already at the
 * target as the start of a Range request. A 206 reply is written from that offset onward, and
 * progress, failure and completion go out through the nested callback. invoke() runs the whole
 * transfer on the calling thread and blocks until the stream ends. Completion is reported from the
 * finally block only when the bytes reached equal the expected total, so a 416 reply also counts
 * as complete.
 */
package com.talnetor.examinationtreasure.tools

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * @Description: 断点续传
 */

class ResumeBrokenTransferTool(private val parentPath: String, private val childPath: String, private val url: String, private val callback: DownloadCallback) {

    /**
     * Progress arrives as a whole percent of the full file, sent only when that percent changes
     * from the last one reported.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int)
        fun onFailed()
        fun onComplete()
    }

    operator fun invoke(){
        var inputStream: InputStream? = null
        var fileBuffer: RandomAccessFile? = null

        val file = File(parentPath,childPath)
        // current starts at the existing file length, so a later call picks up where an
        // interrupted one stopped; total stays -1 until the reply's length is known.
        var current = 0
        var total = -1
        if (file.exists()){
            current = file.length().toInt()
        }else{
            val dir = file.parentFile
            if (!dir.exists()){
                dir.mkdirs()
            }
        }
        try {
            val httpUrl = URL(url)
            val conn = httpUrl.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.addRequestProperty("Connection", "Keep-Alive")
            // Open-ended range from the current offset, e.g. bytes=5000- for a file that already
            // holds 5000 bytes.
            conn.addRequestProperty("Range", "bytes=$current-")
            conn.connect()
            // contentLength covers only the remaining part, so 5000 bytes on disk plus 3000 sent
            // gives a total of 8000.
            total = current + conn.contentLength
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_PARTIAL){
                inputStream = conn.inputStream
                fileBuffer = RandomAccessFile(parentPath + childPath, "rw")
                fileBuffer.seek(current.toLong())
                val bytes = ByteArray(16*1024)
                var len: Int
                var last = 0
                while (inputStream.read(bytes).also { len = it } != -1) {
                    fileBuffer.write(bytes, 0, len)
                    current += len
                    // Counts bytes from earlier runs too: 6000 of 8000 gives 75.
                    val progress = (current.toFloat() / total.toFloat() * 100).toInt()
                    if (progress != last){
                        last = progress
                        callback.onProgress(progress)
                    }
                }
            }else if (code == 416){
                //416：请求的范围无法满足，视为已下载完整
                current = total
            }else{
                // Any other reply (an error status) writes nothing and fails the download.
                total = -1
                callback.onFailed()
            }
        }catch (e: Exception){
            e.printStackTrace()
            callback.onFailed()
        }finally {
            try {
                inputStream?.close()
                fileBuffer?.close()
            }catch (e: Exception){e.printStackTrace()}
            // Holds for a finished 206 stream and for the 416 branch, which sets current to total.
            if (current == total){
                callback.onComplete()
            }
        }
    }

}
