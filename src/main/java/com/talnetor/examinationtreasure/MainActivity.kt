/*
 * Hosts the app's main screen, where a bottom radio group switches three lazily built pages in one
 * container by showing and hiding fragments. initArgs runs first and may ask for storage
 * permission, send the user to login, or start a background database update whose callbacks drive
 * a progress dialog. onRequestPermissionsResult reruns initArgs after a grant. initWidget shows
 * the first page, wires navigation and status bar colours, and, when
 * checkLocalDatabaseVersionAndIsExists reports false, asks the event bus for an import and shows a
 * dialog until the done event arrives. Back presses go through a timed property that chooses
 * between a hint toast and leaving.
 */
package com.talnetor.examinationtreasure

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.bean.UserInfos
import com.talnetor.examinationtreasure.common.CheckUpdate
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.KtToJavaExt
import com.talnetor.examinationtreasure.tools.asyncRequest
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.view.login.LoginViewImpl
import com.talnetor.examinationtreasure.view.navigation.PageMe
import com.talnetor.examinationtreasure.view.navigation.PageSimulation
import com.talnetor.examinationtreasure.view.navigation.PageTest
import com.talnetor.examinationtreasure.wangluo.R
import kotlin.properties.Delegates
import org.jetbrains.anko.doAsync

class MainActivity : Activity() {

    /**
     * Holds R.color.me_toolbarColor while the me page has set the status bar, and 0 otherwise; the
     * navigation listener reads it to restore the white bar when that page is left.
     */
    private var currentToolbarColor = 0
    private var progressDialog: AlertDialog? = null
    /**
     * Fragments already added to the container, keyed by their hashCode, so showFragment adds each
     * page once and afterwards only shows or hides it.
     */
    private val fragmentMap = HashMap<Int, Fragment>()
    /**
     * hashCode key of the visible page, or -1 before any page is shown.
     */
    private var currentFragmentId: Int = -1
    /**
     * Each page is built on first use, so a tab that is never opened never creates its fragment.
     */
    private val pageTest by lazy {
        PageTest()
    }
    private val pageSimulation by lazy {
        PageSimulation()
    }
    private val pageMe by lazy {
        PageMe()
    }

    /**
     * Login state and user id, read by the gates in initArgs and onRequestPermissionsResult and
     * sent with initData's requests.
     */
    private var isLoggedIn by localConfig("login", false)
    private var isTourist by localConfig("isTourist", false)
    private var userId by localConfig("userId", "")

    private val whiteColor by lazy {
        ContextCompat.getColor(this, R.color.white)
    }

    // A second back press within 1500 ms leaves the screen
    private var exitTime by Delegates.vetoable(0L) { _, old, new ->
        if (old == 0L || (new - old) >= 1500) {
            // Either this is the first press (old is still 0) or the gap is 1500 ms or more:
            // presses at 10000 and 12000 ms differ by 2000, so only the hint shows.
            toast("再次点击退出")
        } else {
            // Presses at 10000 and 11000 ms differ by 1000, so the default back handling closes
            // the screen.
            super.onBackPressed()
        }
        // Accepting every value makes each press the reference for the next one, so a slow second
        // press restarts the window instead of exiting.
        true
    }

    override fun getLayoutId() = R.layout.activity_main

    override fun initArgs(bundle: Bundle?): Boolean {
        // Widths derived from the screen width: a 1000 px wide screen gives 670 and 300.
        MyApplication.largeWidth = (screenPoint.x * 0.67).toInt()
        MyApplication.smallWidth = (screenPoint.x * 0.3).toInt()
        // Registered under "main" and removed under the same key in onDestroy.
        MyApplication.addActivity("main", this)
        if (ContextCompat.checkSelfPermission(this,
                        WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code 2 is not checked in onRequestPermissionsResult, which reacts to any
            // result.
            ActivityCompat.requestPermissions(this,
                    arrayOf(WRITE_EXTERNAL_STORAGE),
                    2)
            // Login and the update check are skipped here. Once the permission is granted,
            // onRequestPermissionsResult calls initArgs again; a denial is not asked again here,
            // and only the login gate applies.
            return true
        } else {
            if (!(isLoggedIn || isTourist) || TextUtils.isEmpty(userId)) { // 没登录且不是游客模式或
                // Login is required unless a flag is set and a user id is stored, so an empty id
                // sends the user to login even in tourist mode.
                LoginViewImpl.startFromMainScreen(this, null, false)
                finish()
                return false
            } else {
                // Reached only with the permission granted and the login gate passed.
                val update = CheckUpdate.getInstance()
                update.setCallback(object : CheckUpdate.UnzipCallback {
                    override fun complete() {
                        toast("数据库解压成功")
                        // progressDialog is set only in start, so a complete or failed call
                        // without an earlier start dismisses nothing.
                        progressDialog?.dismiss()
                    }

                    override fun failed() {
                        toast("数据库解压失败")
                        progressDialog?.dismiss()
                    }

                    override fun start() {
                        progressDialog = createProgressDialog(findViewById<ViewGroup>(R.id._parent), "数据库解压中(过程不耗流量)")
                        progressDialog?.show()
                        val attr = progressDialog?.window?.attributes
                        // Both sides come from the screen width: 1000 px gives a 650 by 450
                        // dialog.
                        val w = (screenPoint.x * 0.65f).toInt()
                        val h = (screenPoint.x * 0.45f).toInt()
                        attr?.width = w
                        attr?.height = h
                        progressDialog?.window?.attributes = attr
                    }
                })
                // The check runs off the main thread, and the callback above reports its progress.
                doAsync {
                    update.checkUpdate(this@MainActivity)
                }
            }
        }

        return super.initArgs(bundle)
    }

    override fun initData() {
        // Skipped for an empty id and for the id "000000"; the call blocks a background thread and
        // its result is not used.
        if (userId != "000000" && userId.isNotEmpty()) {
            doAsync {
                syncRequest(mapOf("userId" to userId), "user/114")
            }
        }
        val maps = mapOf("userId" to userId)
        // The reply's newDate and member date go to comparisonDate, which sets the VIP flag, and
        // the member date is stored as well.
        asyncRequest<UserInfos>(maps, "user/103", {
            val memberDate = it.usermember.member_date
            MyApplication.isVip = KtToJavaExt.getInstance().comparisonDate(it.newDate, memberDate)
            MyApplication.memberDate = memberDate
        })
    }

    override fun initWidget() {
        val ft = supportFragmentManager.beginTransaction()
        // The first page is shown before the listener is attached, so checking its button next
        // does not fire the listener and run showFragment on the same page again.
        ft.showFragment(pageTest).commit()
        findViewById<RadioButton>(R.id._test).isChecked = true
        findViewById<RadioGroup>(R.id._navigation_group).setOnCheckedChangeListener { _, checkId ->
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // This runs before the switch, so leaving the me page restores the white bar for
            // whichever tab is chosen.
            if (currentToolbarColor == R.color.me_toolbarColor) {
                StatusBarColorTool.setLightMode(this@MainActivity, whiteColor, true)
                currentToolbarColor = 0 // 重置
            }
            when (checkId) {
                R.id._test -> fragmentTransaction.showFragment(pageTest).commit()
                R.id._simulation -> fragmentTransaction.showFragment(pageSimulation).commit()
                else -> {
                    // Any id other than the first two is treated as the me page, which sets its
                    // own status bar colour and records it so the next switch can undo it.
                    fragmentTransaction.showFragment(pageMe).commit()
                    setStatusBarLightMode(ContextCompat.getColor(this@MainActivity, R.color.me_toolbarColor))
                    currentToolbarColor = R.color.me_toolbarColor
                    pageMe.refreshRecords()
                }
            }
        }

        // 如果本地 版本号 和 数据库都为空
        if (!CheckUpdate.getInstance().checkLocalDatabaseVersionAndIsExists()) {
            val eventBus = EventBus.getInstance()
            val progressDialog = createProgressDialog(findViewById<ViewGroup>(R.id._parent), "初始化数据中，请稍后……")
            val results = arrayListOf<Any?>()
            // Event 10 unregisters this handler before dismissing, so it acts once. It is registered
            // before event 9 is asked, and the dismiss (posted from the import's thread) runs after the
            // show below, so an import that ends meanwhile still closes the dialog.
            eventBus.register("MainActivity", eventBus.obtain(Constants.LEVEL_OUTPUT_DATABASE_DONE,
                    object : EventBus.Block<Any?, Any> {
                        override fun invoke(args: Any?): Any {
                            eventBus.unregister("MainActivity")
                            progressDialog.dismiss()
                            return Unit
                        }

                    }))
            eventBus.postEvent(Constants.LEVEL_OUTPUT_DATABASE, null, results)
            // The import handler writes its answer into results, and only a first entry of 1 shows
            // the dialog; the done handler stays registered either way until its event arrives.
            if (results[0] as Int? == 1) {
                progressDialog.show()
                progressDialog.window?.let {
                    val attributes = it.attributes
                    attributes.width = (screenPoint.x * 0.65f).toInt()
                    attributes.height = (screenPoint.x * 0.45f).toInt()
                    it.attributes = attributes
                }
            }
        }

        // Runs after any dialog setup and leaves the bar white in light mode for the first page.
        StatusBarColorTool.setLightMode(this@MainActivity, whiteColor, true)
    }

    override fun onBackPressed() {
        exitTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        MyApplication.removeActivity("main")
        // isVip goes back to null rather than false until the next user/103 reply sets it.
        MyApplication.isVip = null
        // Clearing the tourist flag means the login gate in initArgs next passes only with
        // isLoggedIn and a stored user id.
        isTourist = false
        super.onDestroy()
    }

    /**
     * Only the first grant result is checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Setup reruns only once the permission is granted, as a rerun after a denial would only ask
        // again; a denial still applies the login gate.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) initArgs(null)
        else if (!(isLoggedIn || isTourist) || TextUtils.isEmpty(userId)) {
            LoginViewImpl.startFromMainScreen(this, null, false)
            finish()
        }
    }

    private fun setStatusBarLightMode(@ColorInt color: Int) {
        // Passes false, whereas the white bar elsewhere is set with true.
        StatusBarColorTool.setLightMode(this@MainActivity, color, false)
    }

    private fun FragmentTransaction.showFragment(fragment: Fragment): FragmentTransaction {
        // The page's hashCode serves as its key in fragmentMap and currentFragmentId.
        val hashCode = fragment.hashCode()
        if (fragmentMap[hashCode] == null) {
            fragmentMap[hashCode] = fragment
            add(R.id._container, fragment)
        } else {
            this.show(fragmentMap[hashCode]!!)
        }
        // Hides the page shown before; while the key is still -1 nothing is hidden.
        if (currentFragmentId > 0) {
            this.hide(fragmentMap[currentFragmentId]!!)
        }
        // Returns the same transaction, so callers chain commit onto it.
        currentFragmentId = hashCode
        return this
    }

    /**
     * Screen size in pixels, read once on first use, so later size changes are not seen.
     */
    private val screenPoint: Point by lazy {
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        point
    }
}
