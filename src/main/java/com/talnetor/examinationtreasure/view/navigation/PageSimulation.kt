/*
 * Shows the current user's exam years in a two-column grid of check boxes and opens the selected
 * year's morning questions, afternoon case analysis or afternoon essay. initData reads the user's
 * subject and its years from the local database off the main thread. It fills the adapter on the
 * UI thread, then calls fetchPurchasedYears, which builds purchasedYears from a network response.
 * The click handlers read selectedIndex and purchasedYears to choose what to open and which flag
 * to pass. Two bus registrations made in initArgs either reload the data or clear purchasedYears,
 * and onDestroy and onDetach undo them.
 */
package com.talnetor.examinationtreasure.view.navigation

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.bean.BYear
import com.talnetor.examinationtreasure.common.Adapter
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.HttpUtil
import com.talnetor.examinationtreasure.tools.KtToJavaExt
import com.talnetor.examinationtreasure.tools.MyEventBus
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.registerStation
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.tools.uiThread
import com.talnetor.examinationtreasure.tools.unregisterStation
import com.talnetor.examinationtreasure.view.TempSequential
import com.talnetor.examinationtreasure.view.model.query.SubjectPaperModel
import com.talnetor.examinationtreasure.view.simulation.ExamQuestionsAnalysisViewImpl
import com.talnetor.examinationtreasure.view.simulation.SimulationDecoration
import com.talnetor.examinationtreasure.wangluo.R
import org.jetbrains.anko.doAsync

class PageSimulation : Fragment() {

    private lateinit var recycler: RecyclerView

    private lateinit var adapter: Adapter<BYear>
    private lateinit var itemDecoration: SimulationDecoration

    private lateinit var mid: TextView
    private lateinit var bottom: TextView

    /**
     * Read from and written to local config under the key "userId", empty by default; every query
     * and request below filters by it.
     */
    private var userId by localConfig("userId", "")

    /**
     * -1 means no subject has been read yet; initData, the mid/bottom listener and
     * fetchPurchasedYears all test for it.
     */
    private var subjectId = -1
    /**
     * Index into adapter.bean of the one checked year; the click handlers compare it with the list
     * size before using it.
     */
    private var selectedIndex = 0
    /**
     * Year names built by fetchPurchasedYears; null until a response arrives or after the event
     * obtained with code 12 clears it, which lets onHiddenChanged fetch again.
     */
    private var purchasedYears: HashSet<String>? = null

    override fun getLayoutId() = R.layout.navigation_simulation

    override fun initArgs(bundle: Bundle?) {
        // The event obtained with code 50 reloads the whole page through initData.
        registerStation(MyEventBus.INSTANCE.obtain(50) {
            initData()
        })
        EventBus.getInstance().apply {
            val information = obtain<Any?, Unit>(12) {
                purchasedYears = null
            }
            // Registered under tag, which onDetach uses to unregister.
            register(tag, information)
        }
    }

    private val tag = "PageSimulation"

    override fun initData() {
        // All database reads run off the main thread; adapter and view changes are posted back
        // with uiThread.
        doAsync {
            val db = DatabaseHelper.getInstance().readableDatabase
            db.rawQuery(String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
                    "t_user"), arrayOf(userId))?.run {
                // If the user has no row, subjectId keeps its earlier value, so a first load with
                // no row ends in the toast below.
                if (count != 0) {
                    this.moveToFirst()
                    subjectId = this.getInt(0)
                }
                close()
            }
            if (subjectId == -1) {
                toast("未知错误，请您重启app或至用户反馈处反馈")
                return@doAsync
            }
            val years = ArrayList<BYear>()
            // Lists only years that have at least one question for this subject and a positive
            // year_id, one row per year, newest id first.
            db.rawQuery(String.format("SELECT y.id, y.year_name FROM %s y INNER JOIN %s t ON t.year_id = y.id WHERE t.subject_id = %d AND t.year_id > 0 GROUP BY y.id ORDER BY y.id DESC;"
                    , "t_year", "t_question", subjectId
            ), null)?.run {
                years.ensureCapacity(count)
                if (moveToFirst()) {
                    do {
                        years.add(BYear(getInt(getColumnIndex("id")), getString(getColumnIndex("year_name"))))
                    } while (moveToNext())
                }
                close()
            }
            // The first year starts checked to match selectedIndex = 0; with no years the method
            // stops here, so the grade check and the purchase fetch are skipped.
            if (years.isNotEmpty()) {
                years[0].isChecked = true
                uiThread {
                    adapter.clearAndFill(years)
                    itemDecoration.setExcludedPosition(years.size)
                    selectedIndex = 0
                    adapter.notifyDataSetChanged()
                }
            } else
                return@doAsync
            db.rawQuery(String.format("SELECT grade FROM %s WHERE id = %d;", "t_subject", subjectId), null)?.run {
                if (moveToFirst()) {
                    val grade = getString(0)
                    uiThread {
                        // 中级隐藏下午论文入口
                        bottom.visibility = if (grade == "中级") View.GONE else View.VISIBLE
                    }
                }
                close()
            }
            // Runs after subjectId is set, so the guard in fetchPurchasedYears lets the request
            // through.
            fetchPurchasedYears()
        }
    }

    override fun initWidget(root: View) {
        recycler = root.findViewById(R.id._recycler)
        adapter = Adapter(ArrayList<BYear>(), this::onBind, arrayOf(R.layout.item_simulation))
        val manager = GridLayoutManager(mContext, 2)
        itemDecoration = SimulationDecoration(mContext)
        // With two columns, each year takes one column and any position at or beyond the year
        // count fills a whole row; for 3 years the rows are [0,1] and [2].
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (position < adapter.bean.size) 1 else 2
        }
        recycler.layoutManager = manager
        recycler.adapter = adapter
        recycler.addItemDecoration(itemDecoration)
        root.findViewById<View>(R.id._top).setOnClickListener {
            // The request is asynchronous, so the flag passed below uses the set from an earlier
            // response; while that set is null the flag is false.
            fetchPurchasedYears()
            if (adapter.bean.size <= selectedIndex) {
                toast("选择无效@(￣-￣)@")
                return@setOnClickListener
            }
            val year = adapter.bean[selectedIndex]
            val db = DatabaseHelper.getInstance().readableDatabase
            // Reads the subject id again here and uses 0 when the user has no row, without
            // touching the subjectId field.
            val sId = db.rawQuery("SELECT subject_id FROM t_user WHERE user_id = ?;", arrayOf(userId)).run {
                val sId = if (moveToFirst()) {
                    this.getInt(0)
                } else
                    0
                close()
                sId
            }
            db.rawQuery("SELECT COUNT(id) FROM t_question " +
                    "WHERE year_id = ${year.id} " +
                    "AND subject_id = $sId;", null).run {
                // Both branches close the cursor; a non-zero question count opens the morning
                // paper and leaves the listener, otherwise the toast below runs.
                if (moveToFirst() && getInt(0) != 0) {
                    close()
                    TempSequential.start(5, SubjectPaperModel(year.id),
                            "${year.yearName}上午综合知识", -1, true, purchasedYears?.let {
                        !it.contains("${year.yearName}上午")
                    } ?: false)
                    return@setOnClickListener
                } else
                    close()
            }
            toast("所选年份暂无题目")
        }
        mid = root.findViewById(R.id._mid)
        bottom = root.findViewById(R.id._bottom)
        mid.setOnClickListener(clickListener)
        bottom.setOnClickListener(clickListener)
    }

    /**
     * Binds one year's check box; its listener keeps exactly one year checked by moving the check
     * from selectedIndex to the tapped position.
     */
    private fun onBind(holder: Adapter.Holder, list: List<BYear>, position: Int) {
        val year = list[position]
        val checkBox = holder.find<CheckBox>(R.id.item_title)
        checkBox.text = year.yearName
        checkBox.isChecked = year.isChecked
        checkBox.setOnClickListener {
            // Example: with year 0 selected, tapping year 2 checks year 2, unchecks year 0 and
            // sets selectedIndex to 2; tapping the selected year again re-checks it, so it cannot
            // be cleared.
            if (selectedIndex != position) {
                year.isChecked = checkBox.isChecked
                list[selectedIndex].isChecked = false
                adapter.notifyDataSetChanged()
            } else {
                checkBox.isChecked = true
            }
            selectedIndex = position
        }
    }

    /**
     * Shared by the mid and bottom views: mid opens the case analysis as type 1, and any other
     * view opens the essay as type 2, both for the selected year.
     */
    private val clickListener: (View) -> Unit = {
        fetchPurchasedYears()
        if (adapter.bean.size <= selectedIndex) {
            toast("选择无效@(￣-￣)@")
            Unit
        } else {
            val bean = adapter.bean
            val yearName = bean[selectedIndex].yearName
            val year = bean[selectedIndex].id

            var title: String? = null
            var type = 0
            var isAnalysis = false // 案例分析题
            when (it.id) {
                R.id._mid -> {
                    isAnalysis = true
                    type = 1
                    title = "${yearName}下午案例分析"
                }
                else -> {
                    type = 2
                    title = "${yearName}下午论文"
                }
            }
            it.run {
                val db = DatabaseHelper.getInstance().readableDatabase
                // Reads subjectId here when initData has not set it yet.
                if (subjectId == -1) {
                    db.rawQuery("""
                SELECT subject_id
                FROM t_user
                WHERE user_id = ?;
            """.trimIndent(), arrayOf(userId)).run {
                        if (this.moveToFirst()) subjectId = this.getInt(0)
                        close()
                    }
                }
                // Any row in t_short for this type, subject and year allows opening; the cursor is
                // closed after the apply block in either case.
                db.rawQuery("SELECT id FROM t_short WHERE type = $type AND subject_id = $subjectId AND year_id = $year;",
                        null).apply {
                    // Only the case analysis uses purchasedYears: the flag is true when the set
                    // exists and lacks "<yearName>下午", and false when the set is null; the essay
                    // always passes true.
                    val does = if (isAnalysis)
                        purchasedYears?.let {
                            !it.contains("${yearName}下午")
                        } ?: false
                    else
                        true
                    if (this.count != 0) {
                        ExamQuestionsAnalysisViewImpl.start(mContext, type, year, title!!,
                                does, type == 2)
                    } else {
                        toast("所选科目/年份，暂无题目")
                    }
                }.close()
            }
        }
        Unit
    }

    /**
     * Does nothing until subjectId is known; onFailed leaves purchasedYears as it was.
     */
    private fun fetchPurchasedYears() {
        if (subjectId == -1) return
        HttpUtil.asyncRequest(mapOf("userId" to userId, "subjectId" to subjectId.toString()),
                "user/119", Model.U119::class.java, object : HttpUtil.Callback<Model.U119> {
            override fun onSuccess(t: Model.U119?) {
                t as Model.U119
                // valid is filled from index 0, and count holds how many of its slots are used.
                val valid = IntArray(t.userYearMember.size)
                var count = 0
                t.userYearMember.forEach {
                    // 是否是有效的会员期限
                    val validMemberSpan = KtToJavaExt.getInstance()
                            .comparisonDate(it.createDate, it.member_date)
                    if (validMemberSpan) {
                        valid[count++] = it.subject_memberId
                    }
                }
                // With no valid member span the set holds every resultList year name; otherwise
                // entries whose id equals a valid subject_memberId are dropped first. Example: ids
                // 7 and 8 named A and B, with 7 valid, give {B}.
                purchasedYears = HashSet<String>().apply {
                    if (count == 0) {
                        t.resultList.forEach {
                            this.add(it.yearName)
                        }
                    } else {
                        val map = HashMap<Int, Model.FeeSchedule>()
                        t.resultList.forEach {
                            map[it.id] = it
                        }
                        while (count > 0) {
                            map.remove(valid[--count])
                        }
                        map.values.forEach {
                            this.add(it.yearName)
                        }
                    }
                }
            }

            override fun onFailed() {

            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Undoes the station registered in initArgs.
        unregisterStation()
        super.onDestroy()
    }

    override fun onDetach() {
        EventBus.getInstance().unregister(tag)
        super.onDetach()
    }

    /**
     * Fetches again on becoming visible only when a user id is set and the set is null, for
     * example after the event obtained with code 12.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && userId.isNotEmpty() && purchasedYears == null) {
            fetchPurchasedYears()
        }
    }

    /**
     * Fetches on every resume, even when a set is already held.
     */
    override fun onResume() {
        super.onResume()
        fetchPurchasedYears()
    }
}
