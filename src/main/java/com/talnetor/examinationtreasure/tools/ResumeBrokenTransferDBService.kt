/*
 * Runs ResumeBrokenTransferTool on the IntentService worker thread with Constants.ZIP_PATH, the
 * name "answer_android.zip" and Constants.DATABASE_URL. It logs progress and passes completion or
 * failure to the callbacks that startService stored, running them through uiThread.
 */
package com.talnetor.examinationtreasure.tools

import android.app.IntentService
import android.content.Context
import android.content.Intent

class ResumeBrokenTransferDBService: IntentService("ResumeBrokenTransferDBService") {

    override fun onHandleIntent(intent: Intent?) {
        val resumeBrokenTransferTool = ResumeBrokenTransferTool(Constants.ZIP_PATH, "answer_android.zip", Constants.DATABASE_URL, object : ResumeBrokenTransferTool.DownloadCallback {
            override fun onComplete() {
                uiThread { ResumeBrokenTransferDBService.onComplete() }
            }

            override fun onFailed() {
                uiThread { ResumeBrokenTransferDBService.onFailed() }
            }

            override fun onProgress(progress: Int) {
                logI("progress : $progress")
            }

        })
        resumeBrokenTransferTool.invoke()

    }

    companion object {
        /**
         * The callbacks are static and set by startService. Starting the service another way
         * leaves them uninitialized, so the first callback throws. Each later call to startService
         * replaces the callbacks for intents that are still pending.
         */
        private lateinit var onComplete: () -> Unit
        private lateinit var onFailed: () -> Unit

        fun startService(context: Context, complete: () -> Unit, failed:()->Unit) {
            onFailed = failed
            onComplete = complete
            context.startService(Intent(context, ResumeBrokenTransferDBService::class.java))
        }
    }
}
