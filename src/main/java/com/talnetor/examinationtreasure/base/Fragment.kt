/*
 * Base support fragment that inflates its layout once and reuses it. Its hooks run in the order
 * initArgs (on attach, with the fragment arguments), then initWidget (on the first view creation),
 * then initData (after every view creation). The base Activity calls onBackPressed when back is
 * pressed.
 */
package com.talnetor.examinationtreasure.base

import android.content.Context
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Fragment 的基类
 */
abstract class Fragment : android.support.v4.app.Fragment() {

    /**
     * Caches the inflated root; once it is set, onCreateView returns it again, so initWidget runs
     * once per fragment instance while initData runs on each onViewCreated.
     */
    protected open var mRoot: View? = null
    protected lateinit var mContext: Context
    /**
     * 获取资源布局文件
     * @return 资源文件 ID
     */
    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /**
     * 在初始化控件时调用
     */
    protected open fun initWidget(root: View) {
    }


    protected open fun initData(){}

    protected open fun initArgs(bundle: Bundle?) {

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // arguments is null when none were set, so initArgs must accept null.
        initArgs(arguments)
    }
    /**
     * 退出事件处理
     * @return True 我们已处理返回事件，Activity 不再执行返回按钮, False 执行
     */
    fun onBackPressed(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mContext is assigned here rather than in onAttach, so it is not yet set while initArgs
        // runs; context!! throws if the fragment is detached.
        mContext = context!!
        // 初始化控件前执行
        if (mRoot == null) {
            val layId = getLayoutId()
            val root = layoutInflater.inflate(layId, container, false)
            // 初始化
            initWidget(root)
            // 缓存
            mRoot = root
        }
        return mRoot
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 初始化数据前执行
        initData()
    }
}
