/*
 * Activity that shows question analyses in a swipeable pager of WebViews. start packs type,
 * yearId, title and two flags into the intent. initArgs reads the flags and registers an event-bus
 * handler that finishes the screen, and initData turns the flags, tourist state and VIP state into
 * a contentStyle for SimulationPresenter.startSimulation. showContents and notifyDataChanged pass
 * work to the HtmlDetailAdapter built in initWidget, so they need that adapter to exist first.
 * onDestroy detaches the presenter and removes the registration made under the same key.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.presenter.SimulationPresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import org.jetbrains.annotations.Nullable;

public class ExamQuestionsAnalysisViewImpl extends Activity implements ExamQuestionsAnalysisView{

    private final String tag = "ExamQuestionsAnalysisViewImpl";
    private HtmlDetailAdapter adapter;
    private SimulationPresenter presenter;
    private boolean showExplain;
    private boolean notExists;

    public static void start(Context context, int type, int yearId, String titleName, boolean showExplain, boolean notExists){
        final Intent intent = new Intent(context, ExamQuestionsAnalysisViewImpl.class);
        // NEW_TASK lets callers start this screen from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type).putExtra("yearId", yearId)
                .putExtra("title", titleName).putExtra("showExplain", showExplain).putExtra("notExists", notExists);
        context.startActivity(intent);
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        final Bundle extras = getIntent().getExtras();
        // Without extras, both flags stay false and no event handler is registered.
        if(extras == null) return super.initArgs(bundle);
        showExplain = extras.getBoolean("showExplain");
        notExists = extras.getBoolean("notExists");
        final EventBus eventBus = EventBus.getInstance();
        // Uses the same key that onDestroy unregisters; the lambda passed with
        // LEVEL_FINISH_AFTERNOON closes this screen.
        eventBus.register("ExamQuestionsAnalysisViewImpl",
                eventBus.obtain(Constants.LEVEL_FINISH_AFTERNOON, v -> {
                    finish();
                    return null;
                }));
        return super.initArgs(bundle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_html;
    }

    @Override
    protected void initData() {
        presenter = new SimulationPresenter(this);
        // 1 显示解析, 2 需要登陆, 3 非VIP, 4 无解析, 5 加载失败
        final int contentStyle;
        final Intent intent = getIntent();
        final boolean tourist = MyApplication.getPreferences().getBoolean("isTourist", false);
        // The checks run in priority order: missing analysis beats tourist, and tourist beats VIP
        // gating. Example: a logged-in user with showExplain false gets 3 when isVip is false and
        // 5 when isVip is null. If showExplain is true or isVip is true, the result is 1.
        if(notExists){
            contentStyle = 4;
        }else if(tourist){
            contentStyle = 2;
        }else if(!showExplain && (MyApplication.isVip == null || !MyApplication.isVip)){
            contentStyle = MyApplication.isVip == null ? 5 :
                    3;
        } else
            contentStyle = 1;
        // If the type or yearId extra is missing, it defaults to 0.
        presenter.startSimulation(intent.getIntExtra("type", 0),
                intent.getIntExtra("yearId", 0), contentStyle);
    }

    @Override
    protected void initWidget() {
        final ViewPager pager = findViewById(R.id._pager);
        final Toolbar toolbar = findViewById(R.id._toolbar);
        final TextView title = findViewById(R.id._title);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        adapter = new HtmlDetailAdapter();
        pager.setAdapter(adapter);
        title.setText(getIntent().getStringExtra("title"));
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white),
                true);
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        EventBus.getInstance().unregister("ExamQuestionsAnalysisViewImpl");
        super.onDestroy();
    }

    @Override
    public void notifyDataChanged() {
        // Because the adapter returns POSITION_NONE, this drops every page and builds it again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showContents(String[] contents) {
        adapter.loadPages(this, contents);
    }
}
