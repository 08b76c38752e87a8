/*
 * Shows a list of questions one per page in a ViewPager, cycling five inflated page views so that
 * position p reuses view p % 5. Each page holds a RecyclerView whose Adapter gets the question's
 * options, a head view for the title and answer image, and a foot view for the confirm button,
 * answer letters and explanation. A single-choice tap or the multi-choice confirm button marks the
 * question answered, sets basic.error and reports it through notifyBehavior. It then either calls
 * toNext or reveals the answer via notifyStateChanged. What the explanation area shows depends on
 * isTourist, VIP state, alreadyPurchased, isFromYear and, with fromError, the set from setHashSet.
 */
package com.talnetor.examinationtreasure.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Model.Menu
import com.talnetor.examinationtreasure.base.Model.QueryModel
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.getBitmap
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.view.invitation.LoadViewWithWeb
import com.talnetor.examinationtreasure.view.login.LoginViewImpl
import com.talnetor.examinationtreasure.wangluo.R
import java.io.File

/**
 * toNext moves forward and currentItem gives the page index shown now. notifyBehavior receives
 * each answer's error flag, and behavior is the bottom sheet that is collapsed whenever an option
 * is touched. fromError switches setExplainContent to the wrong-question branch.
 */
class SequentialPagerAdapter(
        var details: List<QueryModel>,
        container: ViewGroup,
        private val context: Context,
        private val toNext: () -> Unit,
        private val currentItem: () -> Int,
        private val notifyBehavior: (Boolean) -> Unit,
        private val behavior: BottomSheetBehavior<ConstraintLayout>,
        private val fromError: Boolean = false
) : PagerAdapter() {
    /**
     * Shown in the answer and explanation image views until Glide has loaded the file.
     */
    private val glideOptions = RequestOptions().placeholder(R.drawable.banner)
    /**
     * The last nine characters of this text become the link to the VIP payment page in
     * setExplainContent.
     */
    private val payToGetVipTips = context.resources.getString(R.string.payToGetVIP)
    /**
     * Read on every setExplainContent call; while true the explanation is replaced by a login
     * prompt.
     */
    private var isTourist by localConfig("isTourist", true)

    /**
     * Its last four characters become the link that opens the login screen.
     */
    private val loginTips = context.resources.getString(R.string.needToLogin)
    /**
     * Set by the caller and read by setExplainContent when a page is bound, so a change reaches
     * only pages bound afterwards.
     */
    var alreadyPurchased = false
    /**
     * Option letters by index, so a question is expected to have at most four options; a fifth
     * would index past this array.
     */
    private val sub = arrayOf("A", "B", "C", "D")
    private var mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * When true and fromError is false, the explanation text is shown only to VIP users or when
     * alreadyPurchased is set.
     */
    var isFromYear = false
    /**
     * Ids of wrong questions a non-VIP user may not see, filled by setHashSet; null means no reply
     * has arrived yet.
     */
    private var hashSet: HashSet<Int>? = null
    /**
     * Five page views inflated against the container but not attached; instantiateItem attaches
     * and tags them. Positions five apart share one view, e.g. 3 and 8 both use mViews[3].
     */
    private val mViews = arrayOf(
            mInflater.inflate(R.layout.page_item, container, false),
            mInflater.inflate(R.layout.page_item, container, false),
            mInflater.inflate(R.layout.page_item, container, false),
            mInflater.inflate(R.layout.page_item, container, false),
            mInflater.inflate(R.layout.page_item, container, false))
    /**
     * Built on first access: for each page index it maps the title, recycler, confirm, answerImg
     * and explainImg keys with that index to the page's views, so later lookups need only the key
     * and a cast.
     */
    private val mDict by lazy {
        HashMap<String, View>().apply {
            mViews.forEachIndexed { index, page ->
                val title = "title$index"
                val recycler = "recycler$index"
                val confirm = "confirm$index"
                val answerImg = "answerImg$index"
                val explainImg = "explainImg$index"

                page.findViewById<RecyclerView>(R.id.page_recycle).run {

                    // The head and foot views are inflated once per page and kept on the Adapter,
                    // so each question only refills them.
                    layoutManager = LinearLayoutManager(this@SequentialPagerAdapter.context, LinearLayoutManager.VERTICAL, false)
                    val headView = mInflater.inflate(R.layout.desc_headview, this, false)
                    val pageTitle = headView.findViewById<TextView>(R.id.page_title)
                    val pageImage = headView.findViewById<ImageView>(R.id.page_image)
                    val footView = mInflater.inflate(R.layout.desc_footview, this, false)

                    val foot_confirm = footView.findViewById<Button>(R.id.foot_confirm)
                    val foot_image = footView.findViewById<ImageView>(R.id.foot_image)


                    // Every option row is bound through onBind; the list starts empty and
                    // instantiateItem fills it per question.
                    adapter = Adapter(ArrayList<Menu>(), this@SequentialPagerAdapter::onBind, arrayOf(R.layout.item_options)).apply {
                        this.footView = footView
                        this.headView = headView
                    }

                    put(title, pageTitle)
                    put(recycler, this)
                    put(confirm, foot_confirm)
                    put(answerImg, pageImage)
                    put(explainImg, foot_image)
                }
            }
        }
    }

    // 5个页面视图循环复用
    private fun getIndex(position: Int) = position % 5

    /**
     * 多选题的正确选项显示到解释的位置
     */
    @SuppressLint("SetTextI18n")
    private fun multiExplainOptions(list: List<Menu>, opt: TextView) {
        // Collects the letters of options whose status is 1 in order; statuses 1, 0, 1, 0 put AC
        // after the label.
        var optionString = ""
        list.forEachIndexed { i, menu ->
            if (menu.status != null && menu.status == 1)
                optionString += sub[i]
        }
        opt.text = "答案：$optionString"
    }

    /*
    * 点击确认后  */
    private fun notifyStateChanged() {
        // Takes the question from currentItem(), the page whose option or confirm button was
        // tapped, and finds its RecyclerView under the key for that index modulo five.
        val position = currentItem()
        val question = details[position]
        val basic = question.basic
        val options = question.original

        val recyclerview = mDict["recycler${getIndex(position)}"] as RecyclerView

        val adapter = recyclerview.adapter as Adapter<Menu>
        val footView = adapter.footView!!
        val foot_opt = footView.findViewById<TextView>(R.id.foot_options)
        val foot_details = footView.findViewById<TextView>(R.id.foot_details)
        val explain = footView.findViewById<View>(R.id.foot_explain)

        // Marks every correct option selected while keeping the user's picks, so the rebind shows
        // both the wrong choice and the right one with status icons.
        for (option in options) {
            if (option.isSelected || option.status == 1)
                option.isSelected = true
        }
        // Rebinds adapter positions 1 to 4; the code places options after the head view, so option
        // k sits at position k + 1.
        recyclerview.adapter!!.notifyItemRangeChanged(1, 4)
        explain.visibility = View.VISIBLE
        // The Boolean result is ignored here; the explanation image is only handled in
        // instantiateItem.
        setExplainContent(foot_details, question)

        if (basic.isSingle)
            singleExplainOptions(options, foot_opt)
        else
            multiExplainOptions(options, foot_opt)
    }

    /*
    * 绑定选项条目
    * */
    internal fun onBind(holder: Adapter.Holder, lists: List<Menu>, position: Int) {
        // Binds one option row of the question; its look depends on whether the question is
        // single-choice and already answered.
        val v = lists[position]
        val itemOption = holder.find<CheckBox>(R.id.item_options)
        val itemAnswer = holder.find<TextView>(R.id.item_answer)
        val status = holder.find<ImageView>(R.id.item_status)
        val itemParent = holder.find<View>(R.id.item_parent)

        val recyclerview = mDict["recycler${getIndex(currentItem())}"] as RecyclerView
        val adapter = recyclerview.adapter
        itemAnswer.text = v.content
        itemOption.text = sub[position]
        // A multi-choice row takes its option's selection on every bind because holders are
        // reused across questions.
        if (v.basic.isSingle)
            itemOption.setBackgroundResource(R.drawable.round)
        else {
            itemOption.setBackgroundResource(R.drawable.option_bg)
            itemOption.isChecked = v.isSelected
        }
        // Status icon for an answered row: right for an option with status 1, the other drawable
        // otherwise.
        val sta = if (v.status == 1)
            R.drawable.right
        else
            R.drawable.run

        // 触摸选项时收起已展开的底部面板
        itemParent.setOnTouchListener { _, _ ->
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED)
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Returning false lets the touch go on to the click listener.
            false
        }
        // Answered rows lose their click handler; selected ones show the status icon and return
        // early, skipping the reset to the checkbox at the end.
        if (v.basic.isAnswered) {
            itemParent.setOnClickListener(null)
            itemParent.isClickable = false
            if (v.isSelected) {
                itemOption.visibility = View.INVISIBLE
                status.visibility = View.VISIBLE
                status.setImageResource(sta)
                return
            }
        } else {
            //点击事件
            itemParent.setOnClickListener {
                v.isSelected = true
                // Single choice: one tap answers, and error is true when the tapped option's
                // status is not 1; a correct tap moves on via toNext.
                if (v.basic.isSingle) {
                    v.basic.isAnswered = true
                    v.basic.error = v.status != 1
                    itemOption.visibility = View.INVISIBLE
                    status.visibility = View.VISIBLE
                    // Rebinds the rows and fills the foot view before the error flag is reported.
                    notifyStateChanged()
                    notifyBehavior(v.basic.error)
                    if (!v.basic.error)
                        toNext()
                    else
                        adapter?.notifyItemChanged(adapter.itemCount)
                } else {
                    // Multi choice only toggles the checkbox and mirrors it into isSelected; the
                    // answer is judged by the confirm button.
                    itemOption.isChecked = !itemOption.isChecked
                    v.isSelected = itemOption.isChecked
                }
            }
        }
        // Unanswered rows and answered but unselected rows show the checkbox, hiding any status
        // icon left from a reused holder.
        itemOption.visibility = View.VISIBLE
        status.visibility = View.INVISIBLE
    }

    /**
     * Fills explain with the explanation or a prompt and returns true only when data.answerExplain
     * was shown. Tourists get the login prompt. In fromError mode a null hashSet gives a network
     * message, and a non-VIP user sees the pay prompt for ids in hashSet. Otherwise isFromYear
     * limits the text to VIP users or alreadyPurchased, and a null isVip gives the networkError
     * string.
     */
    @SuppressLint("SetTextI18n")
    private fun setExplainContent(explain: TextView, data: QueryModel): Boolean {
        val text: CharSequence
        var should2Expend = false
        if (!isTourist) {
            if (fromError) {// 这里是来自查看错题
                val id = data.id
                // hashSet stays null until setHashSet is called with the user/119 reply.
                if (hashSet == null) {
                    text = "请检查您的网络"
                } else {
                    // Here a null isVip counts as not VIP, unlike the isFromYear branch below.
                    if (MyApplication.isVip != true) {
                        if (hashSet!!.contains(id)) {//没有权限
                            // The span covers the last nine characters, for a 20-character tip
                            // indices 11 to 19; tapping it opens the VIP payment page through
                            // LoadViewWithWeb.
                            text = SpannableString(payToGetVipTips).also {
                                it.setSpan(object : ClickableSpan() {
                                    override fun onClick(widget: View?) {
                                        val vip = context.getString(R.string.vipPageOfPayment)
                                        LoadViewWithWeb.start(context, "开通VIP会员", vip)
                                    }
                                }, it.length - 9, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                            explain.movementMethod = LinkMovementMethod.getInstance()
                        } else {
                            should2Expend = true
                            text = data.answerExplain
                        }
                    } else {
                        should2Expend = true
                        text = data.answerExplain
                    }
                }
            } else {
                if (isFromYear) {
                    if (MyApplication.isVip == true || alreadyPurchased) {
                        should2Expend = true
                        text = data.answerExplain
                    } else {
                        // A null isVip is treated as unknown status and shows the network error
                        // rather than the pay prompt.
                        if (MyApplication.isVip != null) {
                            text = SpannableString(payToGetVipTips).also {
                                it.setSpan(object : ClickableSpan() {
                                    override fun onClick(widget: View?) {
                                        val vip = context.getString(R.string.vipPageOfPayment)

                                        LoadViewWithWeb.start(context, "开通VIP会员", vip)
                                    }
                                }, it.length - 9, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                            explain.movementMethod = LinkMovementMethod.getInstance()
                        } else {
                            text = context.resources.getString(R.string.networkError)
                        }
                    }
                } else {
                    should2Expend = true
                    text = data.answerExplain
                }
            }
        } else {
            // Tourist case: the last four characters become a blue underlined link that opens the
            // login screen.
            text = SpannableString(loginTips).also{
                it.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View?) {
                        LoginViewImpl.startFromMainScreen(context, null, true)
                    }

                    public override fun updateDrawState(ds: TextPaint?) {
                        ds ?: return
                        ds.color = Color.parseColor("#1069C9")       // 设置文本颜色
                        ds.isUnderlineText = true
                    }
                }, it.length - 4, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            explain.movementMethod = LinkMovementMethod.getInstance()
        }
        explain.text = text
        return should2Expend
    }

    /**
     * 单选题的正确选项显示到解释的位置
     */
    @SuppressLint("SetTextI18n")
    private fun singleExplainOptions(list: List<Menu>, opt: TextView) {
        // Finds the first option with status 1 and shows its letter; at least one such option is
        // expected, since i stays -1 otherwise.
        var i = -1
        for ((index, v) in list.withIndex())
            if (v.status == 1) {
                i = index
                break
            }
        opt.text = "答案：${sub[i]}"
    }

    /**
     * Positions p and p + 5 share mViews[p % 5], so the tag check keeps a view now owned by
     * another position attached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val i = getIndex(position)
        // A jump through the answer card may have given this view to another position already.
        if (mViews[i].tag == position) container.removeView(mViews[i])
    }

    override fun getCount() = details.size

    /**
     * POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged, so changed
     * details reach all live pages.
     */
    override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE

    /**
     * Rebinds the shared view getIndex(position) to details[position] and returns that view as the
     * page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val i = getIndex(position)
        val mData = details[position]

        val pageTitle = mDict["title$i"] as TextView
        val recyclerview = mDict["recycler$i"] as RecyclerView
        val confirm = mDict["confirm$i"] as Button
        val explain_image = mDict["explainImg$i"] as ImageView
        val answer_image = mDict["answerImg$i"] as ZoomableImageView
        // Reset because the view may last have shown another question scrolled down.
        recyclerview.scrollToPosition(0)
        if (mData.basic.isSingle)
            pageTitle.text = mData.title
        else {
            // Multi-choice titles get a "type " prefix whose first four characters are covered by
            // an ImageSpan from getBitmap(1), leaving the space before the title.
            val bitmap = container.getBitmap(1)
            val spannableString = SpannableStringBuilder("type " + mData.title)
            val imageSpan = ImageSpan(container.context, bitmap, DynamicDrawableSpan.ALIGN_BASELINE)
            spannableString.setSpan(imageSpan, 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            pageTitle.text = spannableString
        }

        val path = "${Constants.ZIP_PATH}answer_android/img/"
        // The literal text null is treated like an empty file name.
        if (mData.answerImg == "null" || mData.answerImg.isEmpty())
            answer_image.visibility = View.GONE
        else {
            answer_image.visibility = View.VISIBLE
            val answer_file = "$path${mData.answerImg}"
            Glide.with(context).load(File(answer_file)).apply(glideOptions).into(answer_image)
            // inJustDecodeBounds reads only the size: decodeFile returns null but fills outHeight,
            // and also still runs on the null result; the view is made twice that height.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(answer_file, options).also {
                answer_image.layoutParams.height = options.outHeight * 2

                answer_image.requestLayout()
            }
        }

        val adapter = recyclerview.adapter as Adapter<Menu>
        // The options are copied into a new ArrayList before the adapter gets them.
        adapter.clearAndFill(ArrayList(mData.original))
        adapter.notifyDataSetChanged()

        val footView = adapter.footView!!
        //解释
        val foot_opt = footView.findViewById<TextView>(R.id.foot_options)
        val foot_details = footView.findViewById<TextView>(R.id.foot_details)
        val explain = footView.findViewById<View>(R.id.foot_explain)

        // An answered question, e.g. when paging back, gets its answer letters and explanation
        // again.
        if (mData.basic.isAnswered) {
            if (mData.basic.isSingle)
                singleExplainOptions(mData.original, foot_opt)
            else
                multiExplainOptions(mData.original, foot_opt)
            // The explanation image appears only when setExplainContent showed the real text and
            // the file name is neither empty nor the text null.
            if (setExplainContent(foot_details, mData) && mData.explainImg.isNotEmpty() && mData.explainImg != "null") {
                explain_image.visibility = View.VISIBLE
                val path = "${Constants.ZIP_PATH}answer_android/img/"
                val explain_file = "$path${mData.explainImg}"

                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeFile(explain_file, options)
                val outHeight = options.outHeight

                Glide.with(context).load(File(explain_file)).apply(glideOptions).into(explain_image)

                // Unlike the answer image, this height is the decoded height without doubling.
                explain_image.layoutParams.height = outHeight
                explain_image.requestLayout()
            } else {
                explain_image.visibility = View.GONE
            }

            explain.visibility = View.VISIBLE

        } else
            explain.visibility = View.GONE

        // Only an unanswered multi-choice question needs the confirm button; single choice answers
        // on tap.
        if (!mData.basic.isAnswered && !mData.basic.isSingle)
            confirm.visibility = View.VISIBLE
        else
            confirm.visibility = View.INVISIBLE

        confirm.setOnClickListener {


            // A confirm with nothing selected does nothing, leaving the question unanswered.
            val selectNum = mData.original.count {
                it.isSelected
            }
            if (selectNum == 0)
                return@setOnClickListener
            mData.basic.isAnswered = true

            val totalSelectedNum = mData.original.count {
                it.isSelected
            }
            val totalSelectedStatusNum = mData.original.count {
                it.isSelected && it.status == 1
            }
            val basic = mData.basic
            // Correct only when exactly correctSum options are selected and all have status 1:
            // with correctSum 2 and A and C correct, picking A and C gives 2 and 2; adding B gives
            // 3, an error.
            basic.error = totalSelectedNum != basic.correctSum || totalSelectedStatusNum != basic.correctSum
            notifyBehavior(basic.error)

            if (basic.error) {
                // On error, correct options join the selection so the rebind shows them with their
                // icon beside the wrong picks.
                for (option in mData.original)
                    if (option.status != 1)
                        continue
                    else
                        option.isSelected = true

                multiExplainOptions(mData.original, foot_opt)
                notifyStateChanged()
            } else {
                // On success the selected rows change in place; a row off screen has no holder and
                // is skipped by returning from the lambda only.
                mData.original.forEachIndexed { index, menu ->
                    if (menu.isSelected) {
                        val itemAt = recyclerview.findViewHolderForAdapterPosition(index + 1)?.itemView ?: return@forEachIndexed
                        val itemOption = itemAt.findViewById<CheckBox>(R.id.item_options)
                        val status = itemAt.findViewById<ImageView>(R.id.item_status)
                        itemOption.visibility = View.INVISIBLE
                        status.visibility = View.VISIBLE
                        status.setBackgroundResource(R.drawable.right)
                    }
                }
                toNext()
            }
            // Hidden after either outcome; the listener is set again on the next bind.
            confirm.visibility = View.INVISIBLE
        }


        // The view may still be attached from an earlier position, so it is removed before being
        // added again; the tag records the position that owns it now, for destroyItem.
        container.removeView(mViews[i])
        mViews[i].tag = position
        container.addView(mViews[i])
        return mViews[i]
    }

    /**
     * Page keys are the views themselves.
     */
    override fun isViewFromObject(view: View, o: Any) = view == o
    /*
    * 查询所有错题的数据库中无权限的ID
    * * */
    fun setHashSet(set: HashSet<String>) {
        // An empty set means no question is restricted.
        hashSet = HashSet()
        if (set.isEmpty()) return
        var s = ""
        val args = ArrayList<String>()
        // Each item loses its last two characters; a remainder of VIP is skipped, and any other
        // becomes a year_name argument with one ? placeholder. Items must be at least two
        // characters long.
        for (item in set) {
            val s0 = item.substring(0, item.length - 2)
            if (s0 != "VIP") {
                s += "?,"
                args.add(s0)
            }
        }
        // When every item was VIP there are no year names to query, so hashSet stays empty.
        if (s.isEmpty()) {
            hashSet = HashSet()
            return
        }
        // Drops the trailing comma: three names give ?,?,?, which becomes ?,?,?.
        val s1 = s.substring(0, s.length - 1)
        // Returns ids of questions in the wrong list whose year is one of the listed year names.
        val sql =
                """
            SELECT q.id
            FROM t_wrong w
            INNER JOIN t_question q
            ON q.id = w.title_id
            INNER JOIN t_year y
            ON y.id = q.year_id
            WHERE y.year_name IN (
                $s1
            )
        """.trimIndent()

        // The names are bound as query arguments, one per placeholder.
        val cursor = DatabaseHelper.getInstance().readableDatabase.rawQuery(sql, args.toTypedArray())
        // With no rows no wrong question is restricted.
        if (cursor.moveToFirst()) {
            // A fresh set is filled with each row's id column.
            hashSet = HashSet()
            do {
                val colId = cursor.getInt(cursor.getColumnIndex("id"));
                hashSet!!.add(colId)
            } while (cursor.moveToNext())  // 游标移到下一行
        }
        // Closed after reading; without rows hashSet keeps the empty set made at the start.
        cursor.close()
    }
}
