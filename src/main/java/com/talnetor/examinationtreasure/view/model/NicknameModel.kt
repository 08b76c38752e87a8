/*
 * Sends a nickname change for the stored user id to the server on a background thread. If the
 * reply's status is "0", it saves the new name to the localConfig-backed property and to the
 * t_user table, then reports success on the UI thread. An empty or missing reply, or any other
 * status, reports a warning instead and changes nothing locally.
 */
package com.talnetor.examinationtreasure.view.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.uiThread
import org.jetbrains.anko.doAsync

class NicknameModel {

    /**
     * Delegated to localConfig under the key "nickname" with an empty default, so assigning it
     * stores the value there.
     */
    private var nickname: String by localConfig("nickname", "")


    /**
     * 更新用户昵称
     */
    fun updateNickname(newNickName: String, callback: BaseCallback<String>) {
        // Falls back to an empty string when no userId is stored, and that value is still sent and
        // used in the SQL.
        val userId = MyApplication.getPreferences().getString("userId", "")

        val params = hashMapOf(
            "userId" to userId,
            "nickName" to newNickName
        )
        doAsync {
            val info = syncRequest(params, "user/105")
            if (info == null || info.isEmpty()) { uiThread { callback.onWarning("网络错误") }; return@doAsync }
            // The reply is parsed as a flat string-to-string map, and only its "status" entry is
            // read.
            val status = Gson().fromJson<Map<String, String>>(info, object : TypeToken<Map<String, String>>() {}.type)["status"]
            // Local copies change only after the server accepts the name, so a failed request
            // leaves them as they were.
            if (status != null && status == "0") {
                //修改成功
                nickname = newNickName
                //更新本地数据库
                val sql =
                    """
                    UPDATE t_user
                    SET nickname = ?
                    WHERE user_id = ?;
                """.trimIndent()
                // The bind arguments fill the placeholders in order: the new nickname first, then
                // the user id.
                DatabaseHelper.getInstance().writableDatabase.execSQL(sql, arrayOf(newNickName, userId))
                uiThread {
                    callback.onSuccess("修改成功")
                }
            } else {
                uiThread {
                    callback.onWarning("服务器异常，请反馈此问题")
                }
            }
        }

    }
}
