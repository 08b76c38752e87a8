/*
 * Thin wrapper over `android.util.Log`; it prints only while the private `log` flag is true.
 * `logJson` writes long JSON text in several pieces, using `start` and `end` as a cursor shared
 * across its recursive calls.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Log

object LogUtils {
    private var log = false
    private var start = 0  //开始截取位置
    private var end = 0 //结束截取位置
    //开始输出日志
    fun i(tag: String, msg: String) {
        if (log) Log.i(tag, msg)//如果为true，则输出日志
    }

    fun e(tag: String, msg: String) {
        if (log) Log.e(tag, msg)
    }

    //分段输出JSON
    fun logJson(json: String) {
        // The lock keeps concurrent callers from sharing the cursor; the lock is reentrant, so the
        // recursive call does not block.
        synchronized(this) {//同步
            if (log) {//如果为true，则输出日志
                val length = json.length
                end += 1000
                if (length > end) {//判断json长度是否大于结束截取位置
                    val subString = json.substring(start, end)
                    e("----- JSON -----", subString)
                    start = end
                    end += 1000
                    logJson(json)
                } else {//json长度不大于结束截取位置
                    val subString = json.substring(start, json.length)
                    e("----- JSON -----", subString)
                    // Resetting both to zero lets the next JSON string start from its first
                    // character.
                    start = 0
                    end = 0
                }

            }
        }
    }
}
