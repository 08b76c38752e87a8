/*
 * Top-level shortcuts that forward to `LogUtils`, `PreferenceTools`, `Util`, `MyEventBus` and
 * `HttpUtil`, so callers avoid naming those helpers directly.
 */
package com.talnetor.examinationtreasure.tools

import android.content.Context
import android.view.ViewGroup
import com.talnetor.examinationtreasure.MyApplication
import kotlin.properties.ReadWriteProperty

fun logJson(json: String) {
    LogUtils.logJson(json)
}

/**
 * With no delimiters, the split returns a single element, so the tag is the receiver's whole
 * `toString()` followed by two tabs.
 */
fun <T> T.logI(msg: String) {
    LogUtils.i(toString().split(*charArrayOf()).last() + "\t\t", msg)
}

fun <T> T.logE(msg: String) {
    LogUtils.e(toString().split(*charArrayOf()).last() + "\t\t", msg)
}

fun <T> localConfig(key: String, default: T): ReadWriteProperty<Any, T> {
    return PreferenceTools(key, default)
}

fun ViewGroup.getBitmap(type: Int) = Util.getBitmap(this, type)

/**
 * The receiver is identified only by its `hashCode()`, so `unregisterStation` must later be called
 * on the same object, or on one with an equal hash.
 */
fun <T : Any> T.registerStation(msg: MyEventBus.Configuration) {
    MyEventBus.INSTANCE.registerObserver(msg, hashCode())
}

fun <T : Any> T.unregisterStation() {
    MyEventBus.INSTANCE.unregisterObserver(hashCode())
}

fun syncRequest(dict: Map<String, String>, url: String) = HttpUtil.syncRequest(dict, url)


/**
 * The reified `T` provides the class object `HttpUtil` needs to parse the response; the lambdas
 * are `crossinline` because they run inside the anonymous callback. `failed` defaults to doing
 * nothing.
 */
inline fun <reified T : Any> asyncRequest(dict: Map<String, String>, api: String, crossinline succeed: (data: T) -> Unit, crossinline failed: () -> Unit = {}) {
    HttpUtil.asyncRequest(dict, api, T::class.java, object : HttpUtil.Callback<T> {
        override fun onSuccess(data: T) {
            succeed(data)
        }

        override fun onFailed() {
            failed()
        }
    })
}

/**
 * The toast is posted through `uiThread`, so this can be called from worker threads such as the
 * download service.
 */
fun toast(text: String) {
    uiThread {
        Util.showToast(text)
    }
}

fun toast(idRes: Int) {
    toast(MyApplication.sContext.resources.getString(idRes))
}

fun uiThread(action: () -> Unit) {
    MyApplication.runOnUiThread(Runnable(action))
}

/**
 * By default this reads the same archive that `DownloadDBService` writes.
 */
fun unzip(path: String = Constants.ZIP_PATH + Constants.ZIP_NAME) = Util.unzip(path)

fun projectWriteToLocalDatabase(context: Context = MyApplication.sContext) = Util.writeToLocalDatabase(context)
