/*
 * Base activity that runs a fixed startup order in onCreate: window setup, argument check, then
 * layout, portrait lock, widgets and data. If the argument check fails, the activity finishes.
 * Back presses go first to attached fragments of the base Fragment type, and a helper builds
 * progress dialogs that cannot be cancelled.
 */
package com.talnetor.examinationtreasure.base

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talnetor.examinationtreasure.wangluo.R

/**
 * Subclasses must supply getLayoutId; the open hooks do nothing by default and are called only
 * from onCreate.
 */
abstract class Activity : AppCompatActivity() {
    /**
     * 获取资源布局文件
     * @return 资源文件 ID
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /**
     * 在初始化窗口时调用
     */
    protected open fun initWindow() {
    }

    /**
     * 在初始化控件时调用
     */
    protected open fun initWidget() {
    }

    /**
     * 数据加载完成
     */
    protected open fun initData() {
    }

    /**
     * Activity 初始化参数
     * @param bundle Bundle
     * @return true 表示初始化成功, false 数据传递有问题
     */
    protected open fun initArgs(bundle: Bundle?): Boolean {
        // The default accepts any bundle, including null, so the layout is set unless a subclass
        // overrides this.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar Up action through the same back handling, so fragments can intercept
        // it too; the result of super is still returned.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Only fragments extending the base Fragment class are asked; the first one returning true
        // consumes the press and the rest are skipped.
        val fms = supportFragmentManager.fragments
        if (fms.isNotEmpty()) {
            fms.forEach {
                // 判断是否为我们能够处理的 Fragment 类型
                if (it is Fragment) {
                    // 判断是否拦截了返回按钮
                    if (it.onBackPressed()) {
                        // 如果有直接 return
                        return
                    }
                }
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 窗口初始化
        initWindow()
        // 传递参数
        if (initArgs(savedInstanceState)) {
            // initArgs receives savedInstanceState, so it sees null on a first launch; the content
            // view is set before initWidget so views from the layout can be found there.
            setContentView(getLayoutId())
            // Portrait orientation is requested again on every creation, after the content view is
            // set.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // 初始化控件
            initWidget()
            // 初始化数据
            initData()
        } else {
            // 数据有问题，直接 Finish
            finish()
        }
    }


    /**
     * 创建进度条对话框，不可取消
     * @param rootView 根布局
     * @param title 标题，为空时隐藏标题
     * @return AlertDialog
     */
    @JvmOverloads
    protected fun createProgressDialog(rootView: ViewGroup, title: String = ""): AlertDialog {
        // Inflating with rootView supplies layout params, and false leaves the view unattached
        // because the dialog takes it.
        val view = layoutInflater.inflate(R.layout.dialog_progress, rootView, false)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val titleView = view.findViewById<TextView>(R.id._title)
        // An empty title, which is the default, hides the title view instead of showing blank
        // text; the ?. skips both branches when findViewById returns null.
        if (title.isEmpty()) {
            titleView?.visibility = View.GONE
        } else
            titleView?.text = title
        dialog.window.setBackgroundDrawableResource(R.drawable.round5_white_bg)
        // Back presses and outside touches cannot dismiss it, so the caller must call dismiss.
        dialog.setCancelable(false)
        return dialog

    }
}
