/*
 * Activity that lists wrong-answered questions by chapter, under a header that shows the total
 * error count and two buttons for year-paper and other wrong questions. WrongPresenter loads the
 * data from the readable database in initData, on pull-to-refresh and on each observer update. It
 * answers through showWrongModel or showError. Tapping a chapter row or a header button sets up
 * TempSequential with a WrongByRangeQuery and opens it. The answer methods use refreshLayout,
 * adapter and the header views that initWidget assigns, so initWidget must already have run.
 */
package com.talnetor.examinationtreasure.view;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.model.query.WrongByRangeQuery;
import com.talnetor.examinationtreasure.view.presenter.WrongPresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WrongViewImpl extends Activity implements IObserver, WrongView {

    private ImageView nothingView;
    private TextView errorCountView;
    /**
     * Created in initWidget with an empty list. showWrongModel replaces its contents.
     */
    private AdapterJ<Model.ChapterMenu> adapter;

    private WrongPresenter presenter;

    /**
     * Set in initArgs and used by the row click handler for logging.
     */
    private KtToJavaExt toolkit;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Binds each chapter row. The tag shows the 1-based position (index 0 shows "1"), alongside
     * the title and question sum. The click listener captures this row's item.
     */
    private AdapterJ.OnBindListener<Model.ChapterMenu> bindListener = new AdapterJ.OnBindListener<Model.ChapterMenu>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<Model.ChapterMenu> data, int index) {
            Model.ChapterMenu item = data.get(index);

            TextView tag = holder.find(R.id.item_tag);
            TextView title = holder.find(R.id.item_title);
            TextView count = holder.find(R.id.item_count);

            tag.setText(String.valueOf(index + 1));
            title.setText(item.getTitle());
            count.setText(String.valueOf(item.getSum()));

            holder.itemView.setOnClickListener(v -> this.onSectionClick(item, v));
        }

        // Returns 0 for every item, so all rows share one view type, the single item_wrong layout
        // passed in initWidget.
        @Override
        public int getTyped(Model.ChapterMenu data) {
            return typeOf(data);
        }

        public int typeOf(Model.ChapterMenu data) {
            return 0;
        }

        private void onSectionClick(Model.ChapterMenu item, View v) {
            int sectionId = item.getSectionId();
            toolkit.logI("on click section id = " + sectionId);
            // Uses setup and then start, with this activity as context, rather than the open call
            // the header buttons use. The section id is passed both to the query and as the last
            // argument.
            TempSequential.Companion.setup(2, new WrongByRangeQuery(sectionId), "错题", sectionId);
            TempSequential.Companion.start(WrongViewImpl.this);
        }
    };

    /**
     * Opens practice on the wrong questions outside the year papers, or only toasts when there
     * are none.
     */
    private void onWrongClick(View view) {
        if (!presenter.hasNoYearWrong()) {
            KtToJavaExt.getInstance().toast("暂无练习错题");
            return;
        }
        TempSequential.Companion.open(1, new WrongByRangeQuery(false), "练习错题");
    }

    /**
     * A method with no arguments, so it can serve directly as the SwipeRefreshLayout listener.
     */
    private void loadData() {
        presenter.loadWrongQuestions(DatabaseHelper.getInstance().getReadableDatabase());
    }

    /**
     * Opens practice on the wrong questions of the year papers, or only toasts when there are none.
     */
    private void onRealQuestionClick(View view) {
        if (!presenter.hasYearWrong()) {
            KtToJavaExt.getInstance().toast("暂无真题错题");
            return;
        }
        TempSequential.Companion.open(1, new WrongByRangeQuery(true), "真题错题");
    }

    @Override
    public void showWrongModel(Model.WrongModel wrongModel) {
        // Stops the pull-to-refresh spinner when this answer came from a swipe.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        List<Model.ChapterMenu> list = wrongModel.getMenu();
        final String wrongCount = String.valueOf(wrongModel.getErrorCount());

        // Shrinks the count font as digits grow: 4 digits use 32sp, 3 digits use 43sp, and any
        // other length uses 56sp. For example, 1234 shows at 32sp, 7 at 56sp, and a 5-digit count
        // also falls back to 56sp.
        switch (wrongCount.length()) {
            case 4:
                errorCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                break;
            case 3:
                errorCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 43);
                break;
            default:
                errorCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
                break;
        }

        // Hides the empty image that an earlier showError may have made visible.
        nothingView.setVisibility(View.GONE);
        adapter.clearAndFill(list);
        errorCountView.setText(wrongCount);
    }

    @Override
    public void refresh() {
        // Redraws all rows from the adapter's current list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wrong;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        toolkit = KtToJavaExt.getInstance();
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new WrongPresenter(this);
        // The presenter is created here, and onUpdate, loadData and onDestroy all use it, so they
        // rely on initData having run.
        presenter.loadWrongQuestions(DatabaseHelper.getInstance().getReadableDatabase());
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        RecyclerView recycler = findViewById(R.id._recycler);
        refreshLayout = findViewById(R.id._swipe);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Pull-to-refresh reloads from the readable database. showWrongModel or showError stops the spinner.
        refreshLayout.setOnRefreshListener(this::loadData);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // One row layout, matching getTyped returning 0 for every item.
        final Integer[] layouts = {R.layout.item_wrong};

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(), bindListener, layouts));

        // Inflated with the recycler as parent but not attached, so the adapter can place it as
        // the header.
        View headView = getLayoutInflater().inflate(R.layout.wrong_head, recycler, false);

        adapter.setHeadView(headView);

        // The empty image and the count view live in the header, not in the activity layout.
        nothingView = headView.findViewById(R.id._nothing);
        errorCountView = headView.findViewById(R.id._error_count);

        // The _simulation button opens year-paper wrong questions and the _wrong button opens the
        // others.
        headView.findViewById(R.id._simulation).setOnClickListener(this::onRealQuestionClick);
        headView.findViewById(R.id._wrong).setOnClickListener(this::onWrongClick);

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    @Override
    protected void onDestroy() {
        // Tells the presenter to drop this view before the activity is destroyed.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onUpdate(Object o) {
        // Any observed update reloads the whole list, and its argument is ignored.
        presenter.loadWrongQuestions(DatabaseHelper.getInstance().getReadableDatabase());
    }

    @Override
    public void showError(String error) {
        // On error, stops the pull-to-refresh spinner and shows the empty image and a zero count.
        refreshLayout.setRefreshing(false);
        nothingView.setVisibility(View.VISIBLE);
        errorCountView.setText("0");
        KtToJavaExt.getInstance().toast(error);
    }
}
