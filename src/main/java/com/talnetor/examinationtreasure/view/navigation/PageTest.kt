/*
 * Shows the practice navigation page and routes its five buttons. Before opening a practice
 * screen, it reads the current user's subject from t_user and checks the local database for
 * matching questions, t_wrong rows or t_collect rows. When nothing matches, it shows a toast
 * instead. Sequential, wrong, collect and random practice all go through TempSequential.start with
 * a mode number, a query object and a title, while the section button opens ChapterViewImpl.
 */
package com.talnetor.examinationtreasure.view.navigation

import android.content.Intent
import android.view.View
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.view.ChapterViewImpl
import com.talnetor.examinationtreasure.view.TempSequential
import com.talnetor.examinationtreasure.view.model.query.AllSectionsQuery
import com.talnetor.examinationtreasure.view.model.query.CollectBySubjectQuery
import com.talnetor.examinationtreasure.view.model.query.RandomPracticeQuery
import com.talnetor.examinationtreasure.view.model.query.WrongBySubjectQuery
import com.talnetor.examinationtreasure.wangluo.R

class PageTest : Fragment() {

    private val userId by localConfig("userId", "")

    /**
     * Returns true when the user's subject has at least one question with section_id > 0. A user
     * with no t_user row is treated as subject 1 rather than failing.
     */
    private fun hasQuestions(): Boolean {
        val db = DatabaseHelper.getInstance().readableDatabase
        val cursor = db.rawQuery("SELECT subject_id FROM t_user WHERE user_id = ?", arrayOf(userId))
        val subjectId = if (cursor.moveToFirst()) cursor.getInt(0) else 1
        cursor.close()
        val questionCursor = db.rawQuery("SELECT id FROM t_question WHERE subject_id = $subjectId AND section_id > 0;", null)
        val hasQuestions = questionCursor.count != 0
        questionCursor.close()
        return hasQuestions
    }

    /**
     * Unlike hasQuestions, a missing t_user row comes back as -1, which the wrong and collect
     * listeners turn into an error toast.
     */
    private fun querySubjectId(): Int {
        val db = DatabaseHelper.getInstance().readableDatabase
        val cursor = db.rawQuery("SELECT subject_id FROM t_user WHERE user_id = ?", arrayOf(userId))
        val subjectId = if (cursor.moveToFirst()) cursor.getInt(0) else -1
        cursor.close()
        return subjectId
    }

    override fun getLayoutId(): Int = R.layout.navigation_main

    override fun initWidget(root: View) {
        // One readable handle is taken when the widgets are built and reused by the wrong and
        // collect listeners on every click.
        val db = DatabaseHelper.getInstance().readableDatabase
        root.findViewById<View>(R.id._desc).setOnClickListener {
            if (hasQuestions()) {
                TempSequential.start(0, AllSectionsQuery(), "顺序练习")
            } else {
                toast("当前所选科目暂无题目，请切换科目重试")
            }
        }
        root.findViewById<View>(R.id._error).setOnClickListener {
            val subject = querySubjectId()
            if (subject==-1){
                toast("未知错误∠( ᐛ 」∠)＿请您反馈此问题！")
                return@setOnClickListener
            }
            // Only the row count matters. Joining to t_question limits t_wrong rows to the current
            // subject, and the cursor is closed on both paths before leaving.
            val cursor = db.rawQuery("SELECT w.id FROM t_wrong w INNER JOIN t_question q ON q.id = w.title_id WHERE q.subject_id = " + subject, null)
            if (cursor.count==0){
                cursor.close()
                toast("暂无错题")
                return@setOnClickListener
            }
            cursor.close()
            TempSequential.start(5, WrongBySubjectQuery(), "我的错题")
        }
        root.findViewById<View>(R.id._collect).setOnClickListener {
            val subject = querySubjectId()
            if (subject==-1){
                toast("未知错误∠( ᐛ 」∠)＿请您反馈此问题！")
                return@setOnClickListener
            }
            // Same check as the wrong-question listener, run against t_collect.
            val cursor = db.rawQuery("SELECT c.id FROM t_collect c INNER JOIN t_question q ON q.id = c.title_id WHERE q.subject_id = " + subject + ";", null)
            if (cursor.count==0){
                cursor.close()
                toast("暂无收藏")
                return@setOnClickListener
            }
            cursor.close()
            TempSequential.start(1, CollectBySubjectQuery(), "收藏")
        }
        root.findViewById<View>(R.id._section).setOnClickListener {
            if (hasQuestions()) {
                // Chapter selection opens a separate activity rather than a TempSequential run;
                // mContext comes from the base Fragment.
                val intent = Intent(mContext, ChapterViewImpl::class.java)
                startActivity(intent)
            } else {
                toast("当前所选科目暂无题目，请切换科目重试")
            }
        }
        root.findViewById<View>(R.id._random).setOnClickListener {
            if (hasQuestions()) {
                TempSequential.start(0, RandomPracticeQuery(), "随机练习")
            } else {
                toast("当前所选科目暂无题目，请切换科目重试")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
