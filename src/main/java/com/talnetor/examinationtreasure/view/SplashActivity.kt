/*
 * Shows a splash screen and then moves to MainActivity, either two seconds after creation or right
 * after the storage permission request is answered. The shared flags map decides whether the
 * delayed jump still fires. The map is set to false when permission must be requested and when the
 * activity is destroyed. When permission is held, checkUpdate looks for a valid downloaded zip. If
 * none exists, it asks the server for a version and starts DownloadDBService when the server's
 * version is higher.
 */
package com.talnetor.examinationtreasure.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import net.lingala.zip4j.core.ZipFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.examinationtreasure.MainActivity
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.DownloadDBService
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.logE
import com.talnetor.examinationtreasure.tools.logI
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.wangluo.R
import org.jetbrains.anko.doAsync

class SplashActivity : AppCompatActivity() {
    /**
     * Holds a single mutable entry read by the delayed runnable in onCreate. Any path that must
     * stop the automatic jump sets it to false.
     */
    private val flags = mutableMapOf("go" to true)

    /**
     * 检查更新
     */
    private fun checkUpdate() {
        toast("check update ...")
        logI("check update ...")
        if (!hasLocalPackage()) {
            // Dots are stripped before parsing, so the default "1.0.0" becomes 100. A server
            // "1.2.0" becomes 120, which counts as newer.
            val localVerInt = mVersion.replace(".", "").toInt()
            toast("no package")
            logI("no package")
            doAsync {
                // The request runs on the doAsync background thread, so it does not block the UI.
                val json = syncRequest(mutableMapOf<String, String>(), "user/s102")

                logI("json = $json")
                toast("response json : $json")


                val gson = Gson()
                // The response must be a flat JSON object with string values, and only status "0"
                // goes on to compare versions.
                val map = gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type) as Map<String, String>

                if (map["status"] == "0") {
                    // A missing versionName counts as 0.
                    val serVerInt = map["versionName"].let {
                        it?.replace(".", "")?.toInt() ?: 0
                    }

                    if (serVerInt > localVerInt) {
                        logI("start download")
                        toast("开始下载")
                        // Both callbacks only log and toast, whether the download succeeds or
                        // fails.
                        DownloadDBService.startDownload(this@SplashActivity,
                                {
                                    logI("download succeed.")
                                    toast("下载完毕")
                                },
                                {
                                    logE("download failed")
                                    toast("下载失败")
                                })
                    } else {
                        toast("this is new version : $mVersion")
                    }
                }
            }
        }

    }

    /**
     * 判断本地是否存在已下载文件
     */
    private fun hasLocalPackage(): Boolean {
        return try {
            val path = Constants.ZIP_PATH + "answer_android.zip"
            // A missing or invalid file, or any exception from zip4j, makes this return false,
            // which leads to the server check.
            val file: ZipFile? = ZipFile(path)
            if (file != null && file.isValidZipFile) true
            else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads the local version through localConfig, with "1.0.0" as the default when nothing is
     * stored.
     */
    private val versionDelegate=localConfig("versionName","1.0.0")
    private val mVersion: String by versionDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The flag is read when the two-second delay ends, not when the runnable is posted. A
        // permission request or onDestroy in between therefore cancels the jump.
        android.os.Handler().postDelayed({
            if (flags["go"] ?: true) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }, 2000)
    }

    override fun onDestroy() {
        // Keeps the pending runnable from starting MainActivity after this activity is gone.
        flags["go"] = false
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // 没有权限时不自动跳转，先申请权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 没有写权限
            // Cleared before the request so the delayed jump cannot launch MainActivity while the
            // permission dialog is open. onRequestPermissionsResult navigates instead.
            flags["go"] = false
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        } else {
            checkUpdate()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The update check runs only if permission was granted. The jump below happens either way,
        // including a denial or an empty result from a cancelled request.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkUpdate()
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
