/*
 * Runs the app's update check: it imports a downloaded question-bank zip into the local SQLite
 * database, or else repairs the local bank, asks the server about a newer app build, and can
 * download and open the APK installer. checkUpdate is the entry point. It returns a map with
 * "type" and an optional "msg", and chooses between the import path (checkPackage, unzip,
 * outputDatabase) and the network path. Import progress is reported through UnzipCallback, always
 * posted with uiThread. The dialog views are lateinit fields filled by createUpdateDialog, and
 * startDownload and progressCallback depend on them. The stored bank version is written at the end
 * of an import and read by the version check. One shared instance comes from getInstance.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import net.lingala.zip4j.core.ZipFile

import com.google.gson.Gson
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.bean.BUpdate
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.DownloadUpdateService
import com.talnetor.examinationtreasure.tools.ResumeBrokenTransferDBService
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.logE
import com.talnetor.examinationtreasure.tools.logI
import com.talnetor.examinationtreasure.tools.projectWriteToLocalDatabase
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.tools.uiThread
import com.talnetor.examinationtreasure.tools.unzip as unzipResolve
import com.talnetor.examinationtreasure.wangluo.R

import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

import org.jetbrains.anko.doAsync

/**
 * 检测更新
 */

class CheckUpdate private constructor() {
    /**当前登录的用户ID*/
    private var userId by localConfig("userId", "")
    /**当前题库的version*/
    private var databaseVersionName by localConfig("versionName", "")
    //对话框 一些控件
    private lateinit var dialogTitle: TextView
    /**
     * The dialog view fields are assigned only in createUpdateDialog. startDownload and
     * progressCallback read them, so calling either before a dialog has been built throws
     * UninitializedPropertyAccessException. Each new dialog replaces these references.
     */
    private lateinit var dialogContent: TextView
    private lateinit var dialogProgress: ProgressBar
    private lateinit var dialogConfirm: TextView
    private lateinit var dialogCancel: TextView
    private lateinit var dialogProgressText: TextView
    private lateinit var line1:View
    private lateinit var line2:View
    /**解压缩过程的回调*/
    private var callback: UnzipCallback? = null
    /**版本更新对话框*/
    private var tipsDialog: PromptDialog? = null

    /**检测网络是否连接*/
    private fun checkWifiConnection(): Boolean? {
        //检测网络状态
        val connectivity = MyApplication.sContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports whether the active network of any kind is connected, not only Wi-Fi. With no
        // active network it returns null rather than false, and checkUpdate lets that null fall
        // through to the server request.
        val info = connectivity.activeNetworkInfo
        if (info != null) {
            return info.isConnected
        }
        return null
    }

    /**清除本地的APK文件(APP更新)*/
    private fun clearApkFile() {
        // Removes a leftover installer at the same path onDone installs from. checkUpdate calls
        // this only when the server reports the app is current.
        val path = Constants.ZIP_PATH + "et.apk"
        val file = File(path)
        if (file.exists()) {
            logI("apk delete ? " + file.delete())
        }
    }

    /** 创建版本更新对话框*/
    private fun createUpdateDialog(isForced: Boolean, content: String, activity: Activity) {
        // The content root is passed only so the inflated layout gets proper layout params.
        // attachToRoot is false because PromptDialog hosts the view.
        val dv = activity.window.decorView
        val root = dv.findViewById<ViewGroup>(android.R.id.content)
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_update, root, false)

        tipsDialog = PromptDialog(activity, dialogView)
        // Back presses and outside touches do not close it, so the only exits are the buttons or
        // the download callbacks.
        tipsDialog?.setCancelable(false)

        dialogTitle = dialogView.findViewById(R.id.dialog_title)
        dialogContent = dialogView.findViewById(R.id.dialog_content)
        dialogProgress = dialogView.findViewById(R.id.dialog_progress)
        dialogConfirm = dialogView.findViewById(R.id.dialog_confirm)
        dialogCancel = dialogView.findViewById(R.id.dialog_cancel)
        dialogProgressText = dialogView.findViewById(R.id.dialog_progress_text)
        line1 = dialogView.findViewById(R.id._bottom)
        line2 = dialogView.findViewById(R.id._line2)

        dialogContent.text = content

        // For a forced update the cancel button is hidden and gets no listener. Otherwise cancel
        // dismisses and drops the dialog, so a later check builds a fresh one.
        if (isForced) {
            dialogCancel.visibility = View.GONE
        }else {
            dialogCancel.setOnClickListener {
                tipsDialog?.dismiss()
                tipsDialog = null
            }
        }

        // Confirm turns this same dialog into a progress view and starts the APK download.
        dialogConfirm.setOnClickListener {
            startDownload()
        }
    }

    /**获取当前用户绑定的手机号码*/
    private fun getPhoneNumber(): String {
        //获取当前用的手机号码
        val dh = DatabaseHelper.getInstance()
        // Uses a bound parameter for the stored userId. With no matching row, or a null phone
        // column, the result is an empty string, which is still sent to the server.
        val cursor = dh.readableDatabase.rawQuery("SELECT phone FROM t_user WHERE user_id = ?;", arrayOf(userId))
        var tel: String? = null
        if (cursor.moveToFirst()) {
            tel = cursor.getString(0)
        }
        cursor.close()
        return tel ?: ""
    }

    /**解压缩 并检测是否可以解压缩成功*/
    private fun unzip() {
        try {
            //这里需要一个回调通知页面刚开始解压缩文件 进度条显示一下进度
            uiThread {
                callback?.start()
            }
            //解析文件
            val resolve = unzipResolve()
            // A null parse result reports failed and returns before anything is written or
            // deleted. The zip stays in place, so checkPackage finds it again on the next check.
            if (resolve == null) {
                //说明文件格式出错
                uiThread {
                    callback?.failed()
                }
                return
            }
            //写入本地数据库
            outputDatabase(resolve)
            //Write completed. Delete zip.
            val zipFileName = Constants.ZIP_PATH + "answer_android.zip"
            // Deleting the zip after the import stops checkUpdate from importing the same package
            // on every launch, because checkPackage looks only at this file.
            WeakReference(File(zipFileName)).get()?.let {
                if (it.exists()) {
                    val complete = it.delete()
                    logI("update completed ? $complete")
                }
            }

            //delete title.txt
            val titlePath = Constants.ZIP_PATH + "answer_android//title.txt"
            WeakReference(File(titlePath)).get()?.let {
                if (it.exists()) {
                    logE("delete text ? " + it.delete())
                }
            }
        } catch (e: Exception) {
            // Any exception during parsing, import or cleanup posts failed. The zip is deleted
            // only after outputDatabase returns, so an exception thrown mid-import leaves it for
            // the next attempt.
            e.printStackTrace()
            logE("what the fuck this throw wrong???!?!?!?! >>>>>>>>> $e")
            uiThread {
                callback?.failed()
            }
        }

    }

    /**检测本地是否有可用的更新包*/
    private fun checkPackage(): Boolean {
        try {
            // Returns true only when zip4j opens the file at this path and reports a valid
            // archive. A missing file or any exception gives false.
            val path = Constants.ZIP_PATH + "answer_android.zip"
            ZipFile(path).let {
                if (it.isValidZipFile) return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**检测本地题库是否存在 且版本是否可用*/
    fun checkLocalDatabaseVersionAndIsExists(): Boolean {
        // The stored name "1.0.5_1" and a missing database file both count as unusable. Otherwise
        // the dots are stripped and the rest is parsed as an integer. For example, "1.0.6" becomes
        // 106, so an app version code of 105 or 106 passes and 107 fails. An empty stored name, or
        // one with other non-digit characters, makes toInt throw NumberFormatException.
        val exists = DatabaseHelper.getInstance().isDatabaseExists()
        return if ((databaseVersionName == "1.0.5_1") || !exists) {
            false
        } else {
            //APP版本号不大于题库版本号时 题库可用
            if (MyApplication.appVersionCode <= databaseVersionName.replace(".", "").toInt()) {
                return true
            }else {
                return false
            }
        }
    }

    /**
     * 检测更新
     * @return type: 0, 不需要处理；
     *          1, 正在解压更新包 或 提示更新APP
     *          msg: 提示信息
     */
    fun checkUpdate(activity: Activity): MutableMap<String, String> {
        // type starts at "0" and becomes "1" only when a package is being imported or an update
        // dialog is queued. msg is set only on some paths, so callers must allow it to be missing.
        val result: MutableMap<String, String> = hashMapOf("type" to "0")
        //checkPackage : 若有更新包在合法的文件目录下进行解压缩
        if (checkPackage()) {
            // The import runs synchronously on the calling thread, and the network check is
            // skipped for this call.
            unzip()
            result["type"] = "1"
        } else {
            //本地题库缺失或版本不可用 重新写入本地题库
            if (!checkLocalDatabaseVersionAndIsExists()) {
                // projectWriteToLocalDatabase is called only when the local bank is missing or
                // unusable, and before any network work.
                projectWriteToLocalDatabase()
            }
            //检测网络是否连接
            val connected = checkWifiConnection()
            // Stops with type "0" and the Wi-Fi message only when a network is active but not
            // connected.
            if (connected == false) {
                result["msg"] = "请您连接Wi-Fi后再试（下载流量较大！）(｡･ω･｡)"
                return result
            }else {
                //开始更新APP和题库
                //获取APP的版本号(验证是否最新的)
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_CONFIGURATIONS)
                // Sends the installed versionName and the bound phone number. The same map is
                // reused for the question-bank request below, with versionName overwritten.
                val map = hashMapOf(
                        "versionName" to packageInfo.versionName,
                        "phone" to getPhoneNumber()
                )

                //联网获取 APP最新版本信息 APP最新版本的下载链接
                var jsonResult:String? = syncRequest(map, "android/115")

                // A null or empty response counts as a failed request and returns type "0" with an
                // error message.
                if (TextUtils.isEmpty(jsonResult)) {
                    //说明请求失败了
                    result["msg"] = "哎呀，出错啦！请您稍后再试∠( ᐛ 」∠)＿"
                    return result
                }
                //解析json
                val checkUpdate = Gson().fromJson(jsonResult, BUpdate::class.java)
                val userBean = checkUpdate.userBean

                // A dialog is queued only when the outer status is 0, the server sent a message
                // and the user status is non-zero. Status 2 makes the update forced. A user status
                // of 0 means the app is current. Any other combination sets no msg.
                if (checkUpdate.status == 0 && userBean.msg != null && userBean.status != 0) {
                    //显示弹框询问是否更新APP(status==2强制更新)
                    result["type"] = "1"
                    result["msg"] = ""
                    // The dialog is built and shown on the UI thread, and this method carries on
                    // without waiting for it.
                    uiThread {
                        createUpdateDialog(userBean.status == 2, userBean.msg, activity)
                        tipsDialog?.show()
                    }
                }else if (userBean.status == 0) {
                    //清楚可能残留的APK文件
                    clearApkFile()

                    result["msg"] = "您已是最新版本！(*/ω＼*)"
                }

                //可以去下载题库了
                if (userBean.status != 2) {
                    //APP是可以使用的 再检测题库是否有可更新的内容
                    if (checkLocalDatabaseVersionAndIsExists()) {
                        // Reached only when the app is not force-updated and the local bank is
                        // usable. The bank request runs on a background thread, and checkUpdate
                        // does not wait for it.
                        doAsync {
                            //题库版本要带上去(和服务器的对比)
                            map["versionName"] = databaseVersionName
                            //可能会因为一些问题失败
                            jsonResult = syncRequest(map, "user/s102")
                            // An empty response ends the background block with nothing reported to
                            // the caller.
                            if (TextUtils.isEmpty(jsonResult)) return@doAsync
                            //解析 看下服务器有没有更新
                            val dbResult = Gson().fromJson(jsonResult, Model.DBResult::class.java)
                            // A bank download starts only when the outer status is 0 and
                            // versionResult.status is 2. The resumable download service is started
                            // with two empty callbacks.
                            if (dbResult.status == 0 && dbResult.versionResult.status == 2) {
                                //题库有更新 开始下载
                                logE("start download ...")
                                result["msg"] = "APP以是最新版本，正在下载最新题库数据……"
                                ResumeBrokenTransferDBService.startService(MyApplication.sContext, {}, {})
                            }
                        }
                    }
                }

                return result
            }
        }
        return result
    }

    /**输出到本地数据库*/
    fun outputDatabase(resolve: Model.LocalResolve) {

        // Works in stages: it deletes questions missing from the package along with their
        // dependent rows, upserts each table, rebuilds t_random, stores the package version, and
        // then posts complete. Each upsert stage commits in its own transaction, so an exception
        // in a later stage leaves the earlier stages committed.
        val database = DatabaseHelper.getInstance().writableDatabase
        val strBuilder = StringBuilder()
        //for delete
        val idSet = HashSet<Int>(resolve.titleList.size)
        for (title in resolve.titleList) {
            idSet.add(title.id)
        }
        val deleteCursor = database.rawQuery("SELECT id FROM t_question", null)
        var inColumn: Boolean
        var id: Int
        // The delete pass and the t_record wipe run only when t_question already has rows. On an
        // empty table both are skipped.
        if (deleteCursor.count != 0 && deleteCursor.moveToFirst()) {
            //遍历 t_question 表里的ID
            database.beginTransaction()
            do {
                id = deleteCursor.getInt(deleteCursor.getColumnIndex("id"))
                inColumn = idSet.contains(id)
                // Rows that refer to the removed question are deleted from t_collect, t_wrong,
                // t_random and t_grid_record before the question itself, all inside one
                // transaction. The id is an integer read from the database, so it is appended
                // straight into the SQL.
                if (!inColumn) {
                    //问题收藏关系
                    strBuilder.setLength(0)
                    strBuilder.append("DELETE FROM ")
                            .append("t_collect")
                            .append(" WHERE title_id = ")
                            .append(id)
                            .append(";")
                    database.execSQL(strBuilder.toString())
                    //问题错题关系
                    strBuilder.setLength(0)
                    strBuilder.append("DELETE FROM ")
                            .append("t_wrong")
                            .append(" WHERE title_id = ")
                            .append(id)
                            .append(";")
                    database.execSQL(strBuilder.toString())
                    //随机模式
                    strBuilder.setLength(0)
                    strBuilder.append("DELETE FROM ")
                            .append("t_random")
                            .append(" WHERE title_id = ")
                            .append(id)
                            .append(";")
                    database.execSQL(strBuilder.toString())
                    //grid记录
                    strBuilder.setLength(0)
                    strBuilder.append("DELETE FROM ")
                            .append("t_grid_record")
                            .append(" WHERE title_id = ")
                            .append(id)
                            .append(";")
                    database.execSQL(strBuilder.toString())
                    //本身
                    strBuilder.setLength(0)
                    strBuilder.append("DELETE FROM ")
                            .append("t_question")
                            .append(" WHERE id = ")
                            .append(id)
                            .append(";")
                    database.execSQL(strBuilder.toString())
                }
            } while (deleteCursor.moveToNext())
            // After this commit, t_record is cleared completely outside the transaction whenever
            // the delete pass ran, even if every question was kept.
            database.setTransactionSuccessful()
            database.endTransaction()
            //删除全部做题记录
            database.execSQL("DELETE FROM t_record;")
        }
        deleteCursor.close()
        //for update && insert
        val beginTime = System.currentTimeMillis()
        database.beginTransaction()
        try {
            // INSERT OR REPLACE overwrites rows whose key already exists and adds the rest.
            // Calling toString() on a null Kotlin value yields the text "null", and that text is
            // what gets stored for a missing field.
            for (title in resolve.titleList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ")
                        .append("t_question")
                        .append("(")
                        .append("id, title, answer_explain, explain_img, a, b, c, d, answers, answer_img, ")
                        .append("subject_id, section_id, special_id, year_id, status, create_date, choose_status")
                        .append(")")
                        .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
                // answers joins the four second-option values with no separator. For example,
                // values 1, 0, 0 and 1 are stored as "1001".
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(
                        title.id,
                        title.tname.toString(),
                        title.answerExplain.toString(),
                        title.explain_img.toString(),
                        title.answerA1.toString(),
                        title.answerB1.toString(),
                        title.answerC1.toString(),
                        title.answerD1.toString(),
                        "${title.answerA2}${title.answerB2}${title.answerC2}${title.answerD2}",
                        title.answer_img.toString(),
                        title.subject_id,
                        title.section_id,
                        title.special_id,
                        title.year_id,
                        title.status,
                        title.createDate.toString(),
                        title.chooseStatus))
            }
            // Commits only after every row is inserted. The finally block always ends the
            // transaction, rolling back on an exception, which then propagates to unzip.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        logE("output table_lib time : " + (System.currentTimeMillis() - beginTime))

        database.beginTransaction()
        try {
            // Years, subjects, specials, sections and short answers follow the same pattern, with
            // one committed transaction per table.
            for (year in resolve.yearList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ")
                        .append("t_year")
                        .append("(id, year_name) VALUES (?, ?);")
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(year.id, year.year_name.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        database.beginTransaction()
        try {
            for (subject in resolve.subjectList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ")
                        .append("t_subject").append("(id, subject_name, grade) VALUES (?, ?, ?);")
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(
                        subject.id, subject.subject_name.toString(), subject.grade.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        database.beginTransaction()
        try {
            for (special in resolve.specialList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ")
                        .append("t_special").append("(id, special_name) VALUES (?, ?);")
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(special.id, special.special_name.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        database.beginTransaction()
        try {
            for (section in resolve.sectionList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ").append("t_section").append("(id, section_name) VALUES (?, ?);")
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(section.id, section.section_name.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        database.beginTransaction()
        try {
            for (s in resolve.shortAnswerList) {
                strBuilder.setLength(0)
                strBuilder.append("INSERT OR REPLACE INTO ").append("t_short").append("(id, title_name, title_content, create_date, subject_id, year_id, type, status) ")
                        .append("VALUES (?, ?, ?, ?, ?, ?, ?, ?);")
                database.execSQL(strBuilder.toString(), arrayOf<Any?>(
                        s.id,
                        s.titleName.toString(),
                        s.titleContent.toString(),
                        s.createDate.toString(),
                        s.subjectId,
                        s.yearId,
                        s.type,
                        s.status))
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        logE("primary table write completed. " + (System.currentTimeMillis() - beginTime))

        //随机题库(重新出题目)
        strBuilder.setLength(0)
        //只有 section_id > 0 的题目参与随机
        strBuilder.append("SELECT id FROM ").append("t_question").append(" WHERE section_id > 0")
                .append(" ORDER BY RANDOM();")
        // Only questions with section_id above 0 take part. ORDER BY RANDOM() gives a new order on
        // every import.
        val randomCursor = database.rawQuery(strBuilder.toString(), null)
        //删除原来的随机题
        database.execSQL("DELETE FROM t_random;")

        database.beginTransaction()
        if (randomCursor.moveToFirst()) {
            do {
                // Each row gets a fresh UUID string as its first column and the question id as its
                // second. Both values come from code or the database and are spliced directly into
                // the SQL.
                val tableId = UUID.randomUUID().toString()
                val id = randomCursor.getInt(randomCursor.getColumnIndex("id"))
                strBuilder.setLength(0)
                strBuilder.append("INSERT INTO ").append("t_random").append(" VALUES(")
                        .append("'").append(tableId).append("', ")
                        .append(id).append(");")
                database.execSQL(strBuilder.toString())
            } while (randomCursor.moveToNext())
        }
        // Right after this commit, the package versionName becomes the stored bank version that
        // checkLocalDatabaseVersionAndIsExists compares with the app version code.
        database.setTransactionSuccessful()
        database.endTransaction()
        //关闭游标
        randomCursor.close()
        //设置版本号
        databaseVersionName = resolve.versionName
        logE("end. " + (System.currentTimeMillis() - beginTime))
        //回调(主线程)
        uiThread {
            // complete is posted to the UI thread, and unzip deletes the zip only after this
            // method returns.
            callback?.complete()
        }
    }

    /**设置回调*/
    fun setCallback(callback: UnzipCallback) {
        // Replaces any earlier callback, so only one listener receives start, complete and failed.
        this.callback = callback
    }

    /**开始下载APP升级文件*/
    fun startDownload() {
        // Hides the message and buttons in the dialog last built by createUpdateDialog and shows
        // the progress bar and text. With no buttons left, the dialog closes only through onDone
        // or onFailed.
        dialogContent.visibility = View.INVISIBLE
        dialogProgress.visibility = View.VISIBLE
        dialogProgressText.visibility = View.VISIBLE
        dialogConfirm.visibility = View.GONE
        dialogCancel.visibility = View.GONE
        line1.visibility = View.GONE
        line2.visibility = View.GONE

        DownloadUpdateService.startDownload(MyApplication.sContext, progressCallback)
    }

    /**
     * 下载进度回调
     */
    private val progressCallback = object : DownloadUpdateService.OnDownloadCallback {

        override fun onProgress(progress: Int) {
            dialogProgress.progress = progress
            // Shows progress as text such as "42 %". The %% in the format string is a literal
            // percent sign.
            dialogProgressText.text = String.format("%d %%", progress)
        }

        override fun onDone() {
            // The dialog is dismissed and dropped before the installer opens, so a later check
            // builds a new one.
            tipsDialog?.dismiss()
            tipsDialog = null
            //安装APP
            val path = Constants.ZIP_PATH + "et.apk"
            val file = File(path)
            val intent = Intent(Intent.ACTION_VIEW)
            val data: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //provider authorities
                data = FileProvider.getUriForFile(MyApplication.sContext, "com.talnetor.examinationtreasure.wangluo.fileProvider", file)
                //Granting Temporary Permissions to a URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                data = Uri.fromFile(file)
            }
            // The APK MIME type routes the intent to the package installer. FLAG_ACTIVITY_NEW_TASK
            // is needed because the activity is started from the application context rather than
            // from an Activity.
            intent.setDataAndType(data, "application/vnd.android.package-archive")
            //打开APK安装界面
            MyApplication.sContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun onFailed() {
            // A failed download shows a toast and drops the dialog, and nothing is retried here.
            toast("下载失败了……∠( ᐛ 」∠)＿")
            tipsDialog?.dismiss()
            tipsDialog = null
        }
    }

    //单例
    companion object {
        /**
         * getInstance returns the single lazily created instance, so the dialog views, callback
         * and tipsDialog are shared by every caller. Kotlin's lazy is synchronized by default.
         */
        @JvmStatic
        fun getInstance() = cu
        private val cu: CheckUpdate by lazy { CheckUpdate() }
    }

    /**
     * Import progress listener, invoked only through uiThread. start comes before parsing.
     * complete comes from outputDatabase, and failed comes on a parse error or an exception.
     */
    interface UnzipCallback {
        fun start()
        fun complete()
        fun failed()
    }

}
