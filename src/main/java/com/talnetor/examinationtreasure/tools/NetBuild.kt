/*
 * Posts string maps as JSON to paths under Constants.BASE_URL through one shared OkHttp client
 * with a 10-second connect timeout. getJson does the POST, Base64-encoding the body by default,
 * and reports a missing body as "null" and an exception as "nil". asyncRequest runs getJson on a
 * background thread and passes the parsed object or the failure to the UI thread. syncRequest
 * blocks the calling thread. getVersion sends a plain GET.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Base64
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.doAsync
import java.util.concurrent.TimeUnit

object NetBuild {

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
    }

    /**
     * 以 POST 方式发送 JSON（默认先做 Base64 编码）
     * 无响应体返回 "null"，出现异常返回 "nil"
     */
    private fun getJson(s: String, url: String, base: Boolean = true): String {
        val body = if (base) {
            // Base64.DEFAULT inserts line breaks, so they are removed to send the text as one
            // unbroken string.
            Base64.encodeToString(s.toByteArray(), Base64.DEFAULT).replace("\n", "")
        } else {
            s
        }
        return try {
            client.newCall(
                Request.Builder()
                    .url(Constants.BASE_URL + url)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build()
            )
                .execute().body()?.string() ?: "null"
        } catch (e: Exception) {
            "nil"
        }
    }

    /**
     * 向某一个接口发送请求
     */
    fun <T> asyncRequest(
        succeed: (T) -> Unit,
        dict: Map<String, String>,
        clazz: Class<T>,
        url: String,
        failed: () -> Unit
    ) {
        doAsync {
            val s = getJson(Gson().toJson(dict), url)
            uiThread {
                // An empty body, the text "null" or the error marker "nil" counts as failure. Any
                // other text is parsed into clazz, and both callbacks run on the UI thread.
                if (s.isEmpty() || s == "null" || s == "nil") {
                    failed()
                } else {
                    succeed(Gson().fromJson(s, clazz))
                }
            }
        }
    }

    /**
     * 同步的网络请求
     */
    fun syncRequest(dict: Map<String, String>, url: String): String {
        val s = Gson().toJson(dict)
        // The network call runs on the calling thread, and Android forbids network calls on the
        // main thread.
        return getJson(s, url)
    }

    /**
     * 请求服务器返回的内容
     */
    fun getVersion(): String = try {
        client.newCall(
            Request.Builder()
                .url(Constants.BASE_URL + "s102")
                .get().build()
        )
            .execute().body()?.string() ?: "nil"
    } catch (e: Exception) {
        // Unlike getJson, getVersion reports a missing body as "nil" and an exception as "nil_e".
        logE("request version exception : $e")
        "nil_e"
    }
}
