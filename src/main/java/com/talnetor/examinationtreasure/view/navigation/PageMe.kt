/*
 * Runs the user's "Me" page: it shows practice statistics, the avatar and nickname, and a list of
 * menu rows. MePresenter is created in initData and calls back into the PracticeView methods.
 * showItem and removeItem pass a UserDataHolder to renderRecord, and showItem also refills the
 * adapter. An EventBus callback registered in initData and removed in onDestroy reloads the
 * records through refreshRecords. Taps on the avatar card or the nickname open an editor screen,
 * or a login prompt for tourists, and the edited values come back through onActivityResult.
 */
package com.talnetor.examinationtreasure.view.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.bean.MeItems
import com.talnetor.examinationtreasure.common.Adapter
import com.talnetor.examinationtreasure.common.DisplayPictureView
import com.talnetor.examinationtreasure.common.PageMeDecoration
import com.talnetor.examinationtreasure.common.PromptDialog
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.logI
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.view.PracticeView
import com.talnetor.examinationtreasure.view.alter_nickname.AlterNickViewImpl
import com.talnetor.examinationtreasure.view.login.LoginViewImpl
import com.talnetor.examinationtreasure.view.model.UserDataSourceImpl
import com.talnetor.examinationtreasure.view.presenter.MePresenter
import com.talnetor.examinationtreasure.wangluo.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The PracticeView callbacks do the following: showItem renders the record and the list,
 * removeItem renders only the record, clearItems shows the progress dialog, and hideLoading
 * redraws every row.
 */
class PageMe : com.talnetor.examinationtreasure.base.Fragment(), PracticeView {
    /**
     * data must not be null; null fails the cast.
     */
    override fun onUpdate(data: Boolean?) = refreshAvatar(data as Boolean)

    /**
     * Read from local config with an empty default. An empty value sends refreshAvatar down its
     * logged-out branch, and the value is the bound parameter of the counter-reset SQL.
     */
    private val userId: String by localConfig("userId", "")
    /**
     * When true, tapping the card or the nickname shows a login prompt instead of opening the
     * editor.
     */
    private val tourist: Boolean by localConfig("isTourist", false)

    /**
     * Used only as the inflation parent for progressDialog; initWidget's local of the same name
     * shadows it.
     */
    private lateinit var parentLayout: CoordinatorLayout
    private lateinit var recycler: RecyclerView
    /**
     * Starts empty and is filled by showItem through clearAndFill.
     */
    private lateinit var adapter: Adapter<MeItems>
    private lateinit var recordCount: TextView
    private lateinit var rate: TextView
    private lateinit var fraction: TextView
    private lateinit var answeredTotal: TextView
    private lateinit var nick: TextView
    private lateinit var card: CardView
    private lateinit var circle: CircleImageView
    /**
     * The reset-counters prompt, built in initWidget and shown by showDialog from either clear
     * button.
     */
    private lateinit var dialog: PromptDialog
    /**
     * Created in initData and detached in onDestroy; the ?. calls do nothing while it is null.
     */
    private var presenter: MePresenter? = null
    /**
     * Built on first use and inflated against parentLayout, so initWidget must run first. It
     * cannot be cancelled by the user; only dismissProgress closes it.
     */
    private val progressDialog: AlertDialog by lazy {
        val view = layoutInflater.inflate(R.layout.dialog_progress, parentLayout, false)
        val dialog = AlertDialog.Builder(mContext).setView(view).create().apply {
            // Hides the title view of the progress layout.
            view.findViewById<View>(R.id._title).let { it.visibility = View.GONE }
            window.setBackgroundDrawableResource(R.drawable.round5_white_bg)
            setCancelable(false)
        }
        dialog
    }

    /**
     * Set in renderRecord and by a new avatar or nickname. refreshAvatar reads both when userId is
     * non-empty, so a record must have been rendered first.
     */
    private lateinit var faceImg: String
    private lateinit var nickname: String

    /**
     * The positive button dismisses the prompt and opens login with this fragment and true; the
     * negative button only dismisses it.
     */
    private fun showLoginPrompt(parentLayout: ViewGroup) {
        PromptDialog(mContext, "需要登录", "去登录", "下次再说", parentLayout,
                object : PromptDialog.OnViewClick {
                    // dialog is nullable, so ?: Unit gives the expression body a Unit result
                    // either way.
                    override fun onNegativeClick(sender: View?, dialog: PromptDialog?) = dialog?.dismiss() ?: Unit

                    override fun onPositiveClick(sender: View?, dialog: PromptDialog?) {
                        dialog?.dismiss()
                        LoginViewImpl.startFromMainScreen(mContext, this@PageMe, true)
                    }

                }).show()
    }

    /**
     * Passed to Adapter as a function reference, and binds one item_me row from items[pos].
     */
    private fun onBind(vh: Adapter.Holder, items: List<MeItems>, pos: Int) {
        val icon = vh.find<ImageView>(R.id.item_icon)
        val tag = vh.find<TextView>(R.id.item_tag)
        val mark = vh.find<TextView>(R.id.item_mark)

        val item = items[pos]

        Glide.with(icon).load(item.icon).into(icon)
        tag.text = item.tag
        // TextUtils.isEmpty also accepts null, so a missing remark shows as blank.
        mark.text = if (TextUtils.isEmpty(item.remark)) "" else item.remark
        // The listener is set on every bind, so a recycled holder runs its current item's action.
        vh.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) = item.action.invoke()
        })
    }

    private fun renderRecord(holder: UserDataSourceImpl.UserDataHolder) {
        val user =
                holder.user
        // Integer division: 45 correct over 10 simulations gives 4. A zero count gives 0 instead
        // of dividing by zero.
        val averageScore = if (user.simulationCount == 0) 0 else user.simulationCorrectCount / user.simulationCount

        // Multiplying before dividing keeps the percentage: 7 correct of 9 gives 700 / 9 = 77%. No
        // answers shows N/A.
        val rate = if (user.answerCount == 0) "正确率N/A" else
            "正确率${user.answerCorrectCount * 100 / user.answerCount}%"
        recordCount.text = "${user.answerCount}"
        this.rate.text = rate
        fraction.text = "${averageScore}"
        // The label counts simulationCount, not answerCount.
        answeredTotal.text = "累计答题%s次".format(user.simulationCount)
        // A null face image becomes "", which makes the Glide call below load default_dp.
        this.faceImg = user.faceImg ?: ""
        // A null or empty nickname is shown and stored as N/A.
        nickname = if (user.nickname == null) "N/A" else {
            if (user.nickname.isNotEmpty()) user.nickname else "N/A";
        }
        Glide.with(circle).load(if (faceImg.isEmpty()) R.drawable.default_dp else faceImg)
                .into(circle)
        nick.text = nickname
    }

    override fun getLayoutId(): Int = R.layout.navigation_me

    /**
     * Returns the hosting activity, which is null while the fragment is detached.
     */
    override fun getContext(): Context? = activity

    override fun getRootView() = mRoot

    /**
     * The first load uses refresh(false). The EventBus key is the class name, which onDestroy uses
     * again to unregister.
     */
    override fun initData() {
        presenter = MePresenter(this)
        presenter?.refresh(false)
        EventBus.getInstance().run {
            register(javaClass.name, obtain<Any?, Unit>(Constants.LEVEL_PAGE_ME_REFERENCE) { refreshRecords() })
        }
    }

    override fun initWidget(root: View) {
        parentLayout = root.findViewById(R.id._parent)
        recycler = root.findViewById(R.id._recycler)
        recordCount = root.findViewById(R.id._record_count)
        rate = root.findViewById(R.id._correct_rate)
        fraction = root.findViewById(R.id._fraction)
        answeredTotal = root.findViewById(R.id._answered_total)
        nick = root.findViewById(R.id._nick)
        card = root.findViewById(R.id._card)
        circle = root.findViewById(R.id.circle)

        // Shadows the field; the root view becomes the parent for the prompt dialogs built below.
        val parentLayout = root as ViewGroup

        val dlgView = layoutInflater.inflate(R.layout.dialog_prompt, parentLayout, false)
        dlgView.findViewById<View>(R.id._cancel).setOnClickListener { dialog.dismiss() }
        dlgView.findViewById<View>(R.id._confirm).setOnClickListener {
            DatabaseHelper.getInstance().clearRecords(null)
            refreshRecords()
            dialog.dismiss()
        }

        // Confirm zeroes four counter columns for the current userId, reloads the records and
        // closes the dialog.
        dialog = PromptDialog(mContext, resources.getString(R.string.clearCache),
                "确认", "取消", parentLayout,
                object : PromptDialog.OnViewClick {
                    override fun onNegativeClick(sender: View?, dialog: PromptDialog) = dialog.dismiss()


                    override fun onPositiveClick(sender: View?, dialog: PromptDialog) {
                        DatabaseHelper.getInstance().writableDatabase.execSQL(
                                "UPDATE t_user SET answer_count = 0, answer_correct_count = 0, " +
                                        "simulation_correct_count = 0, simulation_done_count = 0 " +
                                        "WHERE user_id = ?;", arrayOf(userId))
                        refreshRecords()
                        dialog.dismiss()
                    }
                })

        // Request code 2 is matched in onActivityResult.
        card.setOnClickListener {
            if (tourist)
                showLoginPrompt(parentLayout)
            else
                startActivityForResult(Intent(mContext, DisplayPictureView::class.java), 2)
        }


        // Request code 9, seeded with the nickname currently shown.
        nick.setOnClickListener {
            if (tourist)
                showLoginPrompt(parentLayout)
            else
                AlterNickViewImpl
                        .startFromFragment(this, "昵称", nick.text.toString(), 9)
        }

        // Both clear buttons open the same dialog, which resets all four counters.
        root.findViewById<View>(R.id._clear_sum).setOnClickListener { showDialog() }

        root.findViewById<View>(R.id._clear_simulation).setOnClickListener { showDialog() }

        adapter =
                Adapter(ArrayList(), ::onBind, arrayOf(R.layout.item_me))

        recycler.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = adapter
        // Rows are spaced by the pixel size of dp10.
        recycler.addItemDecoration(PageMeDecoration(resources.getDimensionPixelOffset(R.dimen.dp10)))
    }

    private fun showDialog() {
        dialog.show()
    }

    /**
     * Redraws only the one row at position.
     */
    override fun showProgress(position: Int) {
        adapter.notifyItemRangeChanged(position, 1)
    }

    /**
     * A null holder is ignored; otherwise the record is rendered and the list contents are
     * replaced.
     */
    override fun showItem(dt: UserDataSourceImpl.UserDataHolder?) {
        dt ?: return

        renderRecord(dt)
        adapter.clearAndFill(dt.items)
    }

    /**
     * The branch depends on userId. When it is empty, the default image and nowLogin text are
     * shown and the login screen is opened. Otherwise the stored faceImg and nickname are shown
     * again.
     */
    fun refreshAvatar(isTourist: Boolean) {
        if (userId.isEmpty()) {
            Glide.with(circle).load(R.drawable.default_dp).into(circle)
            nick.setText(R.string.nowLogin)
            LoginViewImpl.start(mContext, null)
        } else {
            Glide.with(circle).load(faceImg).into(circle)
            nick.text = nickname
        }
    }

    override fun showLoading() = Unit

    /**
     * The size is set to a smallWidth square only after show, once the dialog's window is
     * displayed.
     */
    override fun clearItems() {
        progressDialog.show()
        progressDialog.window?.apply {
            attributes.height = MyApplication.smallWidth
            attributes.width = MyApplication.smallWidth
            setAttributes(attributes)
        }
    }

    /**
     * Redraws every row without changing the list.
     */
    override fun hideLoading() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Updates only the statistics and profile fields; the list is left as it is.
     */
    override fun removeItem(data: UserDataSourceImpl.UserDataHolder?) {
        data ?: return

        renderRecord(data)
    }

    /**
     * Reading progressDialog here builds it if it was never shown, so parentLayout must already be
     * set.
     */
    override fun dismissProgress() {
        if (progressDialog.isShowing)
            progressDialog.dismiss()
    }

    /**
     * Reloads with true, where initData's first load uses false.
     */
    fun refreshRecords() {
        presenter?.refresh(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2: a new avatar was picked, 9: the nickname was edited
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A missing path leaves the avatar unchanged.
            val filePath = data?.getStringExtra("filePath")
            if (filePath != null) {
                // The presenter stores the path, and faceImg is updated so a later refreshAvatar
                // shows the new picture.
                presenter?.updateFaceImage(userId, filePath)
                faceImg = filePath
                Glide.with(circle).load(filePath).into(circle)
            }
        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            // The label and the nickname field both change, so refreshAvatar shows the new one.
            val nick = data.getStringExtra("nickname")
            this.nick.text = nick
            nickname = nick
        }
    }

    override fun onDestroy() {
        // The presenter is detached before the EventBus callback is removed, using the key
        // registered in initData.
        presenter?.detachView()
        logI("destroy hashCode : ${hashCode()}")
        EventBus.getInstance().run {
            unregister(javaClass.name)
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
