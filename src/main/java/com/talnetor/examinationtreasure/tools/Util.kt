/*
 * Groups app-wide helpers in one singleton: copying bundled asset images to storage, unpacking and
 * decoding the question data, rendering cached type-label bitmaps, and showing a reused toast.
 * Decoding runs through analysis(), which makes two requests through HttpUtil to get key material
 * and then passes it and the input text to a WhatTheFuckYouLookinAt instance. Both unzip() and
 * writeToLocalDatabase() feed raw text through analysis() and parse the result with Gson into
 * Model.LocalResolve. writeToLocalDatabase() wraps its work in an EventBus registration and a done
 * event, so other code can follow the first-install import.
 */
package com.talnetor.examinationtreasure.tools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Message
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.common.CheckUpdate
import com.talnetor.examinationtreasure.view.TempSequential
import com.talnetor.examinationtreasure.wangluo.R

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.ref.WeakReference

/**
 * @Description: 静态工具类
 */

internal object Util {
    /**
     * One Toast instance, reused by showToast for every message.
     */
    private var toast: Toast? = null
    /**
     * Label bitmaps are built on first request and then returned as they are on every later
     * request.
     */
    private var singleType: Bitmap? = null
    private var multiType:Bitmap? = null

    /**
     * Walks the asset tree under parentDir depth-first, treating a name with a dot as a file and
     * any other name as a folder to recurse into. Each file lands at desPath joined with its asset
     * path, so img/a/b.png goes to desPath + img/a/b.png.
     */
    @Throws(IOException::class)
    private fun copyImgToLocal(context: Context, parentDir: String, desPath: String) {
        for (child in context.assets.list(parentDir)!!){
            val path = "$parentDir/$child"
            if (child.contains(".")){
                val file = File(desPath,path)
                val file_parent = file.parentFile
                if (!file_parent.exists()){
                    file_parent.mkdirs()
                }
                val inputStream = context.assets.open(path)
                val randomFile = RandomAccessFile(file,"rw")
                // Truncates any older, longer copy so no stale bytes are left past the new
                // content.
                randomFile.setLength(0)
                val bytes = ByteArray(4096)
                var len: Int
                while (inputStream.read(bytes).also { len = it } != -1){
                    randomFile.write(bytes, 0, len)
                }
                randomFile.close()
                inputStream.close()
            }else{
                copyImgToLocal(context, path, desPath)
            }
        }
    }

    /**
     * Accepts the entry only if its canonical target is baseDir itself or lies below it. A
     * separator is added before the prefix test so that a sibling such as /data/zip2 doesn't pass
     * for /data/zip. baseDir has to be canonical already, as unzip passes it, because only the
     * target is canonicalised here.
     */
    private fun isInsideDir(baseDir: File, entryName: String): Boolean {
        val target = File(baseDir, entryName).canonicalFile
        return target == baseDir || target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Appends the bare names, not paths, of every entry in path, then recurses into each
     * subdirectory, so names from all levels end up in one flat list with each folder's names
     * before those of its subfolders.
     */
    private fun getAllFile(path: String, fileName: MutableList<String>) {
        val file = WeakReference(File(path)).get()
        if (file != null){
            val listFiles = file.listFiles()
            file.list()?.asList()?.let { fileName.run { addAll(it) } }
            listFiles.let {
                fileName.run{
                    for (f in it){
                        if (f.isDirectory) getAllFile(f.absolutePath,fileName)
                    }
                } }
        }
    }

    /**
     * Inflates the layout off-screen at screen width, with height capped at screen height. It then
     * sizes the bitmap from the view with id type, lays the root out again at that size and draws
     * it, so the bitmap holds the top-left area of that size.
     */
    private fun getBitmap(resID: Int, viewGroup: ViewGroup): Bitmap{
        val inflate = LayoutInflater.from(MyApplication.sContext).inflate(resID, viewGroup, false)
        val metrics = DisplayMetrics()
        TempSequential.windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        inflate.layout(0, 0, widthPixels, heightPixels)
        inflate.measure(MeasureSpec.makeMeasureSpec(widthPixels, MeasureSpec.EXACTLY), MeasureSpec
                .makeMeasureSpec(heightPixels, MeasureSpec.AT_MOST))
        // Applies the measured size so that tv reports a real width and height; createBitmap
        // rejects a zero width or height.
        inflate.layout(0, 0, inflate.measuredWidth, inflate.measuredHeight)
        val tv = inflate.findViewById<TextView>(R.id.type)
        val bitmap = Bitmap.createBitmap(tv.width, tv.height, Bitmap.Config.ARGB_8888)
        inflate.layout(0, 0, tv.width, tv.height)
        inflate.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Returns null if any step throws, including a missing createDate or desKey caught by the !!
     * checks.
     */
    fun analysis(context: Context, string: String): String? {
        var resolve: String? = null
        try{
            // The createDate from this first reply is passed to sEd and sent back, with that
            // result as rsaKey, in the second request.
            val dateInfo = HttpUtil.methodGet("user/s101_3")
            val dateMap = Gson().fromJson<Map<String, String>>(dateInfo, object : TypeToken<Map<String, String>>() {}.getType())
            val createDate = dateMap["createDate"]!!
            val app = WhatTheFuckYouLookinAt()
            val key = app.sEd(createDate)
            val rsInfo = HttpUtil.syncRequest(HttpUtil.addArgs("rsaKey", key, "createDate", createDate), "user/s101_4")
            val rsMap = Gson().fromJson<Map<String, String>>(rsInfo, object : TypeToken<Map<String, String>>() {}.getType())
            val rsString = context.getString(R.string.rs3)
            // A null from str2byte becomes an empty array rather than an error.
            val rsByte = app.str2byte(rsString) ?: byteArrayOf()
            val des = rsMap["desKey"]
            val desB = app.str2byte(app.rDd(rsByte,des!!))
            resolve = app.dDd(desB ?: byteArrayOf(), string)
        }catch (e: Exception){e.printStackTrace()}
        return resolve
    }

    /**
     * Type 0 selects the single-type layout and any other value the multi-type one; parent matters
     * only on the call that first builds each bitmap.
     */
    fun getBitmap(parent: ViewGroup, type: Int): Bitmap {
        val bitmap: Bitmap
        if (type == 0){
            singleType?.let {
                return it
            }
            bitmap = getBitmap(R.layout.single_type,parent)
            singleType = bitmap
        }else{
            multiType?.let {
                return it
            }
            bitmap = getBitmap(R.layout.multi_type,parent)
            multiType = bitmap
        }
        return bitmap
    }

    @SuppressLint("ShowToast")
    fun showToast(text: String) {
        if (toast == null){
            toast = Toast.makeText(MyApplication.sContext,text,Toast.LENGTH_SHORT)
        }else{
            toast!!.setText(text)
        }
        toast!!.show()
    }

    /**
     * Extracts only after every entry name passes isInsideDir, so one bad entry aborts before
     * anything is written. It then reads answer_android/title.txt from ZIP_PATH, decodes it with
     * analysis and parses the result. Any failure is logged, shows a toast and returns null.
     */
    fun unzip(path: String): Model.LocalResolve? {
        var result: Model.LocalResolve? = null
        try {
            val zipFile: ZipFile? = ZipFile(path)
            // Entry names inside the archive are decoded as GBK.
            zipFile?.setFileNameCharset("GBK")
            if (zipFile == null || !zipFile.isValidZipFile()){
                throw IllegalStateException("is not valid zip file")
            }
            val destDirPath = Constants.ZIP_PATH
            val destDir = File(destDirPath).canonicalFile
            for (header in zipFile.fileHeaders) {
                val entryName = (header as FileHeader).fileName
                if (!isInsideDir(destDir, entryName)) {
                    throw IllegalStateException("zip entry outside target directory: $entryName")
                }
            }
            zipFile.extractAll(destDirPath)
            logI("Extract File : $destDirPath")
            val file = File(Constants.ZIP_PATH + "answer_android/title.txt")
            val data = ByteArray(file.length().toInt())
            val fileInputStream = FileInputStream(file)
            fileInputStream.read(data)
            fileInputStream.close()
            result = Gson().fromJson(analysis(MyApplication.sContext,String(data)),Model.LocalResolve::class.java)
        }catch (e: Exception){
            logE(e.toString())
            toast("解压数据库请确保网络链接！（不耗流量）")
        }
        return result
    }

    /**
     * 写入本地数据，用于应用首次装机时调用
     * @param context 上下文
     */
    fun writeToLocalDatabase(context: Context) {
        val message = Message.obtain()
        message.arg1 = 1

        val eventBus = EventBus.getInstance()
        // While registered, the provider reports message.arg1: 1 during the import and 0 once it
        // is done; message serves only as the holder for that int.
        eventBus.register("output_database", eventBus.obtain<Any?, Int>(Constants.LEVEL_OUTPUT_DATABASE) { message.arg1 })

        var startTime = System.currentTimeMillis()
        val ext = KtToJavaExt.getInstance()
        val title = context.resources.openRawResource(R.raw.title)
        try {
            val sb = StringBuilder()
            val buffer = ByteArray(title.available())
            var len: Int
            // Appends chunk by chunk until -1, so the whole resource is read even when available()
            // was smaller.
            while (title.read(buffer).also { len = it } != -1) {
                sb.append(String(buffer, 0, len))
            }
            val localResolve = Gson().fromJson(analysis(context, sb.toString()), Model.LocalResolve::class.java)
            CheckUpdate.getInstance().outputDatabase(localResolve)
        }catch (e: Exception){
            e.printStackTrace()
            ext.logE("首次装机 Exception >> $e")
            toast("解压数据库请确保网络链接！（不耗流量）")
            // Opens the main page on the UI thread; the image copy and the done event below still
            // run.
            uiThread { MyApplication.openPage("main") }
        }finally {
            ext.logE("convert to json time consuming >> ${System.currentTimeMillis()-startTime}")
            try { title.close() } catch (e: IOException) { e.printStackTrace() }
        }
        try {
            startTime = System.currentTimeMillis()
            // Puts the bundled img assets next to the extracted data, under
            // ZIP_PATH/answer_android/img/.
            copyImgToLocal(context,"img", Constants.ZIP_PATH + "answer_android/")
        } catch (e: IOException) { e.printStackTrace() }
        //数据写入完毕，重置状态并发出通知
        message.arg1 = 0
        // Both steps above catch their own failures, so the state reset, unregistering and done
        // event always happen.
        eventBus.unregister("output_database")
        eventBus.postEvent<Any?, Any?>(Constants.LEVEL_OUTPUT_DATABASE_DONE,null,null)
        // startTime was reset before the copy, so this figure measures the image copy alone.
        ext.logE("copy image to local time consuming >> ${System.currentTimeMillis()-startTime}")
    }

}
