/*
 * Practice screen for the questions of one QuestionSource: questions are paged in a ViewPager, and
 * a bottom sheet holds a 6-column answer grid with sticky section headers. Launch parameters
 * travel through static pending fields in the companion: setup or start fills them, and initArgs
 * copies them into the instance. initData loads the questions first, then any saved behaviour,
 * which supplies the record id, counts and grid cells. It then builds the pager adapter with
 * callbacks for advancing and answering. Answers and collect toggles are buffered in two
 * DoubleCaches and written once through query.saveProgress. An EventBus event lets other screens
 * close this one.
 */
package com.talnetor.examinationtreasure.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.common.Adapter
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.common.StickyDecoration
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.DoubleCache
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.HttpUtil
import com.talnetor.examinationtreasure.tools.IDoubleCache
import com.talnetor.examinationtreasure.tools.KtToJavaExt
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.view.model.query.QuestionSource
import com.talnetor.examinationtreasure.wangluo.R

/**
 * 答题页：一个 QuestionSource 的题目放在 ViewPager 中，底部面板是答题卡。作答和收藏先记在缓存里，
 * 页面结束时一次保存。
 */
class TempSequential : Activity() {
    companion object {
        // The query is not Parcelable, so the launch parameters are handed over here.
        private var pendingQuery: QuestionSource? = null
        /**
         * The pending values stay set after a launch until the next setup overwrites them.
         */
        private var pendingTitle = ""
        private var pendingFromYear = false
        private var pendingPurchased = false

        /**
         * Looked up on each read from the application context.
         */
        val windowManager: WindowManager
            get() = MyApplication.sContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        /**
         * Starts the screen from any caller, with the application context and a new task.
         * type and sectionId are the callers' mode codes; the query itself carries the mode.
         */
        @JvmOverloads
        fun start(type: Int, query: QuestionSource, title: String, sectionId: Int = -1,
                  isFromYear: Boolean = false, alreadyPurchased: Boolean = false) {
            // setup resets the year and purchased flags first, so they must be assigned after it,
            // not before.
            setup(type, query, title, sectionId)
            pendingFromYear = isFromYear
            pendingPurchased = alreadyPurchased
            // The application context is not an Activity, so this launch always gets a new task.
            start(MyApplication.sContext)
        }

        /**
         * Uses the defaults: sectionId -1, not from a year and not purchased.
         */
        fun open(type: Int, query: QuestionSource, title: String) = start(type, query, title)

        @Suppress("UNUSED_PARAMETER")
        fun setup(type: Int, query: QuestionSource, title: String, sectionId: Int) {
            // type and sectionId are not stored; only the query and title are carried over.
            pendingQuery = query
            pendingTitle = title
            pendingFromYear = false
            pendingPurchased = false
        }

        /**
         * Starts the screen with the parameters given to setup.
         */
        fun start(context: Context) {
            val intent = Intent(context, TempSequential::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context.
            if (context !is android.app.Activity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Doubles as the EventBus key, so register and unregister must use the same value.
     */
    private val tag = "TempSequential"
    /**
     * Read from the "userId" preference, defaulting to "".
     */
    private val userId by localConfig("userId", "")

    private lateinit var query: QuestionSource
    private var screenTitle = ""
    private var isFromYear = false
    private var alreadyPurchased = false

    private lateinit var pager: ViewPager
    private lateinit var behavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var gridAdapter: Adapter<Model.GridStatus>
    private lateinit var pagerAdapter: SequentialPagerAdapter
    private lateinit var collectView: CheckBox
    private lateinit var correctView: TextView
    private lateinit var errorView: TextView
    private lateinit var positionView: TextView

    private val collectCache = DoubleCache<Model.CollectModel>()
    private val gridCache = DoubleCache<Model.GridStatus>()
    /**
     * Stays null until a saved record is loaded, and is cleared again when the records are reset.
     */
    private var recordId: String? = null
    private var correctCount = 0
    private var errorCount = 0
    /**
     * -1 means no total is known yet, and showPosition then uses the pager's page count.
     */
    private var length = -1
    /**
     * Both onPause and onDestroy call saveProgress; this flag makes only the first call write.
     */
    private var saved = false

    override fun getLayoutId() = R.layout.activity_sequential

    override fun initArgs(bundle: Bundle?): Boolean {
        // Without a pending query, the method returns false before any other value is copied or
        // the EventBus listener is registered.
        query = pendingQuery ?: return false
        screenTitle = pendingTitle
        isFromYear = pendingFromYear
        alreadyPurchased = pendingPurchased
        // 登录或支付完成后关闭本页
        EventBus.getInstance().run {
            // Handled on the UI thread because the event may be posted from any thread.
            register(tag, obtain<Any?, Unit>(Constants.LEVEL_FINISH_SEQUENTIAL) { runOnUiThread { finish() } })
        }
        return super.initArgs(bundle)
    }

    override fun initWidget() {
        setSupportActionBar(findViewById(R.id._toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = screenTitle
        }
        pager = findViewById(R.id.seq_pager)
        behavior = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.seq_sheet))
        collectView = findViewById(R.id.seq_collect)
        correctView = findViewById(R.id.seq_correct)
        errorView = findViewById(R.id.seq_error)
        positionView = findViewById(R.id.seq_position)

        // 点击答题卡标题栏展开或收起答题卡
        findViewById<View>(R.id.seq_bar).setOnClickListener {
            // Expanded collapses; every other state, including collapsed, hidden or dragging,
            // expands.
            behavior.state = if (behavior.state == BottomSheetBehavior.STATE_EXPANDED)
                BottomSheetBehavior.STATE_COLLAPSED
            else
                BottomSheetBehavior.STATE_EXPANDED
        }
        collectView.setOnClickListener {
            // If the current page has no grid cell, the toggle is not recorded.
            val status = gridAdapter.bean.getOrNull(pager.currentItem) ?: return@setOnClickListener
            val collect = status.collect
            collect.isCollect = collectView.isChecked
            // The collect model is changed in place and buffered under its title id as positive
            // when collected and negative when not.
            collectCache.put(status.titleId, collect,
                    if (collect.isCollect) IDoubleCache.positive else IDoubleCache.negative)
        }

        val grid = findViewById<RecyclerView>(R.id.seq_grid)
        gridAdapter = Adapter(ArrayList(), this::onBindGrid, arrayOf(R.layout.item_grid_status))
        // The grid has 6 columns, so cell 7 starts the second row.
        grid.layoutManager = GridLayoutManager(this, 6)
        grid.adapter = gridAdapter
        // Headers show the cell's section name, or the screen title where the query gives none.
        val titleTag = Model.Tag(false, screenTitle)
        // A live view over the adapter's list: size and entries are read on every call, so it
        // follows clearAndFill without being rebuilt.
        val tags = object : AbstractList<Model.Tag>() {
            override val size get() = gridAdapter.bean.size
            override fun get(index: Int) = gridAdapter.bean.getOrNull(index)?.tag
                    ?.takeIf { it.tagContent.isNotEmpty() } ?: titleTag
        }
        val density = resources.displayMetrics.density
        // 32dp and 8dp are converted to pixels by the screen density, which gives 96 px and 24 px
        // at density 3.
        grid.addItemDecoration(StickyDecoration(tags, 32 * density, 8 * density))

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true)
    }

    override fun initData() {
        // Only null ends the screen; an empty result still builds the pager.
        val details = query.queryQuestions()
        if (details == null) {
            toast("暂无题目")
            finish()
            return
        }
        // loadBehavior uses the subject that queryQuestions looked up, so it runs second.
        val reload = query.loadBehavior()
        if (reload != null) {
            recordId = reload.id
            length = reload.length
            correctCount = reload.correctCount
            errorCount = reload.errorCount
            // The saved cells are copied into a new list before filling the grid.
            gridAdapter.clearAndFill(ArrayList(reload.menu))
            gridAdapter.notifyDataSetChanged()
        }
        val fromError = query.category == Constants.ID_ERROR
        // The adapter reads the current page through a lambda and reports answers back to
        // onAnswered.
        pagerAdapter = SequentialPagerAdapter(details, pager, this, this::toNext,
                { pager.currentItem }, this::onAnswered, behavior, fromError)
        pagerAdapter.isFromYear = isFromYear
        pagerAdapter.alreadyPurchased = alreadyPurchased
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showPosition(position)
        })
        // bindAdapters resets the cells and then refreshes the whole grid.
        gridAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // This fires only for whole-list notifications; onAnswered uses notifyItemChanged and
            // keeps the counts itself. The observer is registered after the fill above, so the
            // loaded counts are not recomputed at start.
            override fun onChanged() = recount()
        })
        val resume = reload?.currentItem ?: -1
        // Only positions 1 to size-1 are restored. Position 0 is already shown, and a stale value
        // such as 12 with 10 questions is ignored.
        if (resume in 1 until details.size)
            pager.currentItem = resume
        // Called directly for the case where the pager stays on page 0 and no page change fires.
        showPosition(pager.currentItem)
        showCounts()
        if (fromError)
            fetchLockedYears()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val name = query.sectionName
        if (name.isNotEmpty())
            // Item id 1 exists only when the section name is not empty; onOptionsItemSelected
            // checks for that id.
            menu.add(Menu.NONE, 1, Menu.NONE, name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != 1)
            return super.onOptionsItemSelected(item)
        AlertDialog.Builder(this)
                .setMessage(query.sectionName)
                .setPositiveButton("确定") { _, _ ->
                    // What was answered or collected so far is kept (我的错题, 我的收藏); this practice's records start anew.
                    query.saveProgress(collectCache, gridCache, recordId, 0)
                    collectCache.clearCaches()
                    gridCache.clearCaches()
                    // Deletes this category's t_record and t_grid_record rows.
                    DatabaseHelper.getInstance().clearRecords(query.category.toInt())
                    recordId = null
                    // The cells take the ids of the rows just saved, so that later saves replace them.
                    query.loadBehavior()?.menu?.forEachIndexed { i, saved ->
                        gridAdapter.bean.getOrNull(i)?.apply { id = saved.id; wrongMenu = saved.wrongMenu; collect = saved.collect }
                    }
                    // Resets the cells and refreshes the whole grid, which triggers recount
                    // through the data observer.
                    query.bindAdapters(gridAdapter, pagerAdapter)
                    pager.currentItem = 0
                }
                .setNegativeButton("取消", null)
                .show()
        return true
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing)
            // While finishing, progress is saved at pause instead of waiting for onDestroy, which
            // may come later.
            saveProgress()
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(tag)
        saveProgress()
        super.onDestroy()
    }

    private fun saveProgress() {
        // pagerAdapter is never set when initData finished early for lack of questions, so there
        // is nothing to save.
        if (saved || !::pagerAdapter.isInitialized) return
        saved = true
        // The current page is stored as the resume position that initData restores.
        query.saveProgress(collectCache, gridCache, recordId, pager.currentItem)
    }

    private fun toNext() {
        // On the last page, ViewPager clamps the index, so the page stays where it is.
        pager.setCurrentItem(pager.currentItem + 1, true)
    }

    /**
     * Records the answer of the current question in its cell.
     */
    private fun onAnswered(error: Boolean) {
        val position = pager.currentItem
        val status = gridAdapter.bean.getOrNull(position) ?: return
        // A re-answer first takes back the old result. Example: a cell answered wrong and then
        // right gives errorCount -1 and correctCount +1.
        if (status.answered) {
            if (status.error) errorCount-- else correctCount--
        }
        status.answered = true
        status.error = error
        if (error) errorCount++ else correctCount++
        gridCache.put(status.titleId, status, if (error) IDoubleCache.negative else IDoubleCache.positive)
        // notifyItemChanged does not fire the onChanged observer, so the counts are not recomputed
        // here.
        gridAdapter.notifyItemChanged(position)
        showCounts()
    }

    private fun recount() {
        // A full recount from the cells, used after whole-grid refreshes.
        correctCount = gridAdapter.bean.count { it.answered && !it.error }
        errorCount = gridAdapter.bean.count { it.answered && it.error }
        showCounts()
        showPosition(pager.currentItem)
    }

    @SuppressLint("SetTextI18n")
    private fun showCounts() {
        correctView.text = "答对 $correctCount"
        errorView.text = "答错 $errorCount"
    }

    @SuppressLint("SetTextI18n")
    private fun showPosition(position: Int) {
        val status = gridAdapter.bean.getOrNull(position)
        collectView.isChecked = status?.collect?.isCollect == true
        // An indexName of -1 means no own number, so the position plus 1 is used; position 4 shows
        // "5/…".
        val index = status?.indexName?.takeIf { it != -1 } ?: position + 1
        positionView.text = "$index/${if (length > 0) length else pagerAdapter.count}"
    }

    private fun onBindGrid(holder: Adapter.Holder, list: MutableList<Model.GridStatus>, position: Int) {
        val status = list[position]
        val cell = holder.find<TextView>(R.id.grid_index)
        cell.text = (if (status.indexName != -1) status.indexName else position + 1).toString()
        // Unanswered cells are grey, wrong answers red and right answers green.
        when {
            !status.answered -> {
                cell.setBackgroundColor(Color.parseColor("#F2F2F2"))
                cell.setTextColor(Color.parseColor("#333333"))
            }
            status.error -> {
                cell.setBackgroundColor(Color.parseColor("#F56C6C"))
                cell.setTextColor(Color.WHITE)
            }
            else -> {
                cell.setBackgroundColor(Color.parseColor("#4CAF50"))
                cell.setTextColor(Color.WHITE)
            }
        }
        holder.itemView.setOnClickListener {
            // Jumps without animation and collapses the sheet.
            pager.setCurrentItem(position, false)
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * 查询付费项目，未购买的年份交给适配器，用于错题解析的权限判断
     */
    private fun fetchLockedYears() {
        val db = DatabaseHelper.getInstance().readableDatabase
        val subjectId = db.rawQuery("SELECT subject_id FROM t_user WHERE user_id = ?;", arrayOf(userId)).run {
            // When there is no user row, subject 1 is used.
            val id = if (moveToFirst()) getInt(0) else 1
            close()
            id
        }
        HttpUtil.asyncRequest(mapOf("userId" to userId, "subjectId" to subjectId.toString()),
                "user/119", Model.U119::class.java, object : HttpUtil.Callback<Model.U119> {
            override fun onSuccess(data: Model.U119?) {
                // The reply is asynchronous and may arrive after the screen has started finishing.
                if (data == null || isFinishing) return
                // 有效期内的已购项目
                val valid = data.userYearMember.filter {
                    // Only a true result counts as valid; false or null leaves the item out.
                    KtToJavaExt.getInstance().comparisonDate(it.createDate, it.member_date) == true
                }.map { it.subject_memberId }
                val locked = HashSet<String>()
                data.resultList.forEach {
                    // Example: valid ids ["3"] with years id 3 "A" and id 4 "B" give the locked
                    // set {"B"}.
                    if (!valid.contains(it.id)) locked.add(it.yearName)
                }
                pagerAdapter.setHashSet(locked)
                pagerAdapter.notifyDataSetChanged()
            }

            // On failure the adapter keeps its current lock set.
            override fun onFailed() {
            }
        })
    }
}
