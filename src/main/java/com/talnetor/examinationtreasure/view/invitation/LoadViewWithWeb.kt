/*
 * Shows a web page in a WebView under a toolbar title and a progress bar, opened through start()
 * with the title and URL passed as intent extras. initArgs stores those extras, and initData loads
 * the URL with the stored userId added as a query parameter, or closes with a toast when no URL
 * was stored. The WebViewClient catches two kinds of links: a share link, whose text is copied to
 * the clipboard before a dialog is shown, and a weixin pay link, which is handed to another app,
 * after which this screen closes and two finish events are posted. The WebView is paused and
 * resumed along with the activity.
 */
package com.talnetor.examinationtreasure.view.invitation

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.talnetor.examinationtreasure.wangluo.R.id._parent
import com.talnetor.examinationtreasure.wangluo.R.id._progress
import com.talnetor.examinationtreasure.wangluo.R.id._title
import com.talnetor.examinationtreasure.wangluo.R.id._toolbar
import com.talnetor.examinationtreasure.wangluo.R.id._web
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.common.TipsDialog
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.logI
import com.talnetor.examinationtreasure.wangluo.R

import java.net.URLDecoder

class LoadViewWithWeb : Activity() {
    companion object {
        @JvmStatic
        fun start(context: Context, title: String, url: String) {
            // FLAG_ACTIVITY_NEW_TASK is what lets a context that is not an activity start this
            // screen.
            context.startActivity(
                Intent(context, LoadViewWithWeb::class.java).putExtra("title", title).putExtra("joinUrl", url).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private lateinit var title: String
    /**
     * This stays unassigned when the extra is missing, and initData checks that with isInitialized
     * instead of reading it.
     */
    private lateinit var joinUrl: String
    /**
     * Read through the localConfig delegate under the key "userId" and added to the loaded URL in
     * initData.
     */
    private val userId: String by localConfig("userId", "")

    override fun getLayoutId(): Int {
        return R.layout.activity_invitation
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initWidget() {
        findViewById<WebView>(_web).settings.javaScriptEnabled = true
        findViewById<WebView>(_web).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                logI("url = $url;")
                // The default result is computed first and returned for every URL that neither
                // branch below handles.
                val res = super.shouldOverrideUrlLoading(view, url)
                if (url.startsWith(Constants.BASE_URL + "user/154?text="))
                {
                    // copy the shared text after "text=" to the clipboard
                    val clip = (getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager
                    // The URL is cut after "text=" and then at "http", and only the first piece is
                    // URL-decoded. For example, "Code%20123httpXYZ" gives ["Code%20123", "XYZ"],
                    // and the clipboard gets "Code 123httpXYZ".
                    val code = url.split("text=")[1].split("http")
                    val decoded = java.net.URLDecoder.decode(code[0],"UTF-8");
                    clip.primaryClip = ClipData.newPlainText("Label", if (code.size > 1) "${decoded}http${code[1]}" else decoded)
                    TipsDialog(this@LoadViewWithWeb, findViewById(_parent)).show()
                    // Returning true stops the WebView from loading the share URL itself.
                    return true
                }
                else if (url.startsWith("weixin://wap/pay"))
                {
                    // The WebView cannot open the weixin scheme, so the URL is passed to the
                    // system as an ACTION_VIEW intent.
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val uri = Uri.parse(url)
                    intent.data = uri
                    startActivity(intent)
                    // After 5000 ms the screen closes and both finish events are posted with null
                    // payloads. This runs only when the WebView passed in is not null.
                    view?.postDelayed({
                        finish()
                        val eventBus = EventBus.getInstance()
                        eventBus.postEvent<Any?, Any?>(Constants.LEVEL_FINISH_SEQUENTIAL, null, null)
                        eventBus.postEvent<Any?, Any?>(Constants.LEVEL_FINISH_AFTERNOON, null, null)
                    }, 5000)
                    return true
                }
                return res
            }
        }
        findViewById<WebView>(_web).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Once the bar is hidden at 100, nothing in this class shows it again.
                if (newProgress == 100)
                    findViewById<ProgressBar>(_progress).visibility = View.GONE
                else
                    findViewById<ProgressBar>(_progress).progress = newProgress
            }
        }
        setSupportActionBar(findViewById(_toolbar))
        // The action bar title is turned off because the title text goes into the separate _title
        // view.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // Reading the lateinit title throws if initArgs has not assigned it yet.
        findViewById<TextView>(_title).text = title
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true)
    }

    override fun initArgs(bundle: Bundle?): Boolean {
        if (intent != null) {
            title = intent.getStringExtra("title")
            // The field is assigned only for a non-null extra, which is the case initData's
            // isInitialized check depends on.
            intent.getStringExtra("joinUrl")?.let { joinUrl = it }
        }
        return super.initArgs(bundle)
    }

    override fun initData() {
        if (!::joinUrl.isInitialized) {
            val toast: Toast = Toast.makeText(this, "糟糕！出现错误了！请您反馈此问题！", Toast.LENGTH_SHORT)
            toast.show()
            finish()
            return
        }
        // For example, joinUrl ".../invite" with userId "42" loads ".../invite?userId=42".
        findViewById<WebView>(_web).loadUrl("$joinUrl?userId=$userId")
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(_web).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(_web).onPause()
    }
}
