/*
 * Shows the chapter menu of the user's subject in a single-layout list. In initData, a
 * ChapterPresenter reads the shared helper's readable database and reports back through the
 * WrongView callbacks: showWrongModel fills the list, refresh redraws it and showError toasts.
 * Tapping a row hands the row's SectionQuery and title to TempSequential through its companion,
 * then starts that screen from this activity.
 */
package com.talnetor.examinationtreasure.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.model.query.SectionQuery;
import com.talnetor.examinationtreasure.view.presenter.ChapterPresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the sections of the user's subject with their question counts. A row opens the practice
 * screen on that section.
 */
public class ChapterViewImpl extends Activity implements WrongView {

    /**
     * Created in initWidget; showWrongModel and refresh both dereference it.
     */
    private AdapterJ<Model.ChapterMenu> adapter;

    private ChapterPresenter presenter;

    private AdapterJ.OnBindListener<Model.ChapterMenu> bindListener = new AdapterJ.OnBindListener<Model.ChapterMenu>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<Model.ChapterMenu> data, int index) {
            Model.ChapterMenu item = data.get(index);

            TextView tag = holder.find(R.id.item_tag);
            TextView title = holder.find(R.id.item_title);
            TextView count = holder.find(R.id.item_count);

            // The tag shows a 1-based position, so index 0 shows "1".
            tag.setText(String.valueOf(index + 1));
            title.setText(item.getTitle());
            count.setText(String.valueOf(item.getSum()));

            holder.itemView.setOnClickListener(v -> {
                int sectionId = item.getSectionId();
                // setup must run before start, because start launches with whatever query the
                // companion currently holds. setup ignores the type 0 and sectionId arguments and
                // resets the year and purchased flags to false.
                TempSequential.Companion.setup(0, new SectionQuery(sectionId), item.getTitle(), sectionId);
                // Passing this activity as the context means no new-task flag is added.
                TempSequential.Companion.start(ChapterViewImpl.this);
            });
        }
    };

    @Override
    public void showWrongModel(Model.WrongModel wrongModel) {
        // The rows are replaced with the model's menu; redrawing is left to refresh().
        adapter.clearAndFill(wrongModel.getMenu());
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String error) {
        // Errors are only shown as a toast; the list keeps whatever rows it had.
        KtToJavaExt.getInstance().toast(error);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chapter;
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        RecyclerView recycler = findViewById(R.id._recycler);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // A single view type, so every row uses item_wrong.
        final Integer[] layouts = {R.layout.item_wrong};

        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is assigned inline; rows appear only once the presenter
        // delivers them.
        recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(), bindListener, layouts));

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    @Override
    protected void initData() {
        presenter = new ChapterPresenter(this);
        // The presenter receives the shared helper's readable database, not its own connection.
        presenter.loadChapters(DatabaseHelper.getInstance().getReadableDatabase());
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }
}
