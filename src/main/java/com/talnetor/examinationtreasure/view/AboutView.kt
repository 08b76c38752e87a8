/*
 * Shows the installed app version and the stored question-bank version, and runs an update check
 * when the check_update view is tapped. The tap shows the progress bar. checkUpdate then calls
 * CheckUpdate on a background thread, hides the bar on the UI thread, and toasts the returned
 * message when its type is "0".
 */
package com.talnetor.examinationtreasure.view

import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.common.CheckUpdate
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.wangluo.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AboutView : Activity() {
    /**
     * Reads the question-bank version through localConfig under the key versionName, with an empty
     * default.
     */
    private val databaseVersionDelegate= localConfig("versionName","")
    private val databaseVersionName: String by databaseVersionDelegate
    private var progressBar: ProgressBar? = null

    override fun getLayoutId() = R.layout.activity_about

    override fun initWidget() {
        // 初始化 toolbar
       setSupportActionBar(findViewById<Toolbar>(R.id._toolbar))
       supportActionBar?.apply {
           setDisplayShowTitleEnabled(false)
           setDisplayHomeAsUpEnabled(true)
       }

        // 设置APP版本号
        val versionName = "软考轻松过 v" + packageManager.getPackageInfo(
                packageName, PackageManager.GET_CONFIGURATIONS).versionName
        findViewById<TextView>(R.id.version_name).text = versionName


        // 设置题库版本号
        val dbVersion=if(databaseVersionName.isEmpty())"糟了！没能找到题库版本！" else "v$databaseVersionName"
        findViewById<TextView>(R.id.database_version).text = dbVersion

        // 进度条
        progressBar = findViewById(R.id._progress)

        // 点击检查更新
        findViewById<View>(R.id.check_update).setOnClickListener {
            val progressBar = findViewById<ProgressBar>(R.id._progress)
            progressBar.visibility = View.VISIBLE

            checkUpdate()
        }

        // 设置浅色模式
        StatusBarColorTool.setLightMode(this,ContextCompat.getColor(this,R.color.white),true)
    }

    /**
     * 检查更新，只能使用异步加载
     */
    private fun checkUpdate(){
        val instance = CheckUpdate.getInstance()
        // CheckUpdate.checkUpdate blocks, so it runs off the main thread and only the visibility
        // change is posted back.
        doAsync {
            val map = instance.checkUpdate(this@AboutView)

            //更新完后取消显示正在刷新
            uiThread {
                // The ?. call makes this block do nothing after onDestroy has cleared the field.
                progressBar?.apply { this.visibility = View.GONE }
            }

            val type = map["type"]   // 区别显示信息
            val msg = map["msg"]
            if(type == "0" && msg != null) {
                toast(msg)
            }
        }
    }

    override fun onDestroy() {
        // Clearing the field drops the view reference that the background callback would otherwise
        // still reach.
        progressBar = null
        super.onDestroy()
    }
}
