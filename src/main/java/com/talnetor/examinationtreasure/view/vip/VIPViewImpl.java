/*
 * Builds the VIP purchase screen in one vertical container. initWidget adds a fixed tip row, and
 * showVipGroups later appends a header, one row per plan and a closing WeChat row below it. Pixel
 * sizes read in initArgs are shared by the back icon and the row padding. The first plan starts
 * selected, and its price is copied into the summary price view. Tapping the background closes the
 * page, and onDestroy detaches the presenter.
 */
package com.talnetor.examinationtreasure.view.vip;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetor.examinationtreasure.view.UserApi;
import com.talnetor.examinationtreasure.view.VipPresenter;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * vip充值入口
 */
public class VIPViewImpl extends com.talnetor.examinationtreasure.base.Activity implements VipView {
    private TextView openView;
    private TextView moneyView, backgroundView;
    private VipPresenter presenter;
    private LinearLayout childViewParent;
    private int mIconSize;
    private int padding;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Both sizes are read here so initWidget and showVipGroups can use them: dp35 sizes the
        // back icon and dp15 pads the rows.
        mIconSize = getResources().getDimensionPixelSize(R.dimen.dp35);
        padding = getResources().getDimensionPixelSize(R.dimen.dp15);
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new VipPresenter(this);
        presenter.loadVipPlans();
    }

    @Override
    protected void initWidget() {
        backgroundView = findViewById(R.id._background_view);
        openView = findViewById(R.id._open);
        childViewParent = findViewById(R.id._child_view_parent);
        moneyView = findViewById(R.id._money);

        LayoutInflater inflater = getLayoutInflater();
        // The tip row is inflated against the container for its layout params but not attached, so
        // it can be wired up before addView at the end.
        View wechatTipView = inflater.inflate(R.layout.vip_item_type_1, childViewParent, false);


        // 设置背景的左边显示的图标
        Drawable leftDrawable = ContextCompat.getDrawable(this, R.drawable.back);
        if (leftDrawable != null) {
            // Wrapping gives a drawable that DrawableCompat can tint on every API level.
            leftDrawable = DrawableCompat.wrap(leftDrawable);
            int color = ContextCompat.getColor(this, R.color.white);
            DrawableCompat.setTint(leftDrawable, color);
            double factor = 0.7;
            // setCompoundDrawables uses these bounds as given, so they must be set first. For
            // example, a 105 px icon gives a width of (int) (105 * 0.7) = 73 px.
            leftDrawable.setBounds(0, 0, (int) (mIconSize * factor), mIconSize);
            backgroundView.setCompoundDrawables(leftDrawable, null, null, null);
        }

        wechatTipView.findViewById(R.id._select).setOnClickListener(VIPViewImpl::onSelectClick);

        openView.setOnClickListener(openListener);
        backgroundView.setOnClickListener(this::closePage);
        // 静态添加一个说明的view到界面
        childViewParent.addView(wechatTipView);
    }

    private View.OnClickListener openListener = VIPViewImpl::onOpenClick;

    private void closePage(View view) {
        finish();
    }

    private static void onSelectClick(View view) {

    }

    private static void onOpenClick(View view) {

    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showVipGroups(UserApi.VipPlans plans) {
        // vip等级列表
        List<UserApi.VipPlans.VipPlan> items = plans.items;
        // An empty list adds nothing, not even the header or the WeChat row.
        int size = items.size();
        if (size == 0)
            return;
        // 显示 开通会员等级
        TextView vipBelowTipView = new TextView(this);
        vipBelowTipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vipBelowTipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        vipBelowTipView.setTextColor(Color.parseColor("#848484"));
        vipBelowTipView.setText("开通会员等级");
        // The header is padded on the left and bottom only, which spaces it from the first plan
        // row. Each call appends another header and set of rows after what the container already
        // holds.
        vipBelowTipView.setPadding(padding, 0, 0, padding);
        // 添加到 parent
        childViewParent.addView(vipBelowTipView);
        LayoutInflater inflater = getLayoutInflater();

        // Row backgrounds depend on position. A single plan gets the bottom shape; two plans get
        // top then bottom. The first row is always the checked one.
        if (size == 1) {
            UserApi.VipPlans.VipPlan item = items.get(0);
            View inflate = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
            bindVipItem(inflate, item, true, R.drawable.vip_bottom_bg);
        } else if (size == 2) {
            for (int i = 0; i < size; i++) {
                UserApi.VipPlans.VipPlan item = items.get(i);
                View inflate = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
                bindVipItem(inflate, item, i == 0, i == 0 ? R.drawable.vip_top_bg_layer : R.drawable.vip_bottom_bg);
            }
        } else {
            // 遍历每一项数据
            for (int i = 0; i < size; i++) {
                // With three or more plans the first row gets the top shape, the last the bottom
                // shape and the rest the middle shape; four plans give top, mid, mid, bottom.
                int vipBgRes = i == 0 ? R.drawable.vip_top_bg_layer : (i == size - 1 ? R.drawable.vip_bottom_bg : R.drawable.vip_mid_bg);
                UserApi.VipPlans.VipPlan item = items.get(i);
                View inflate = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
                bindVipItem(inflate, item, i == 0, vipBgRes);
            }
        }

        // 添加微信选项
        childViewParent.addView(inflater.inflate(R.layout.vip_item_type_3_wechat, childViewParent, false));
    }

    /**
     * Fills one plan row and appends it to the container. itemView.findViewById searches only this
     * row, so its _money view is separate from the activity's moneyView found earlier under the
     * same id.
     */
    private void bindVipItem(View itemView, UserApi.VipPlans.VipPlan item, boolean isChecked, int backgroundRes) {
        TextView vipTitle = itemView.findViewById(R.id._title);
        TextView vipTimeLimit = itemView.findViewById(R.id._time_limit);
        TextView vipMoneyView = itemView.findViewById(R.id._money);
        ImageView vipSelect = itemView.findViewById(R.id._select);
        itemView.setBackgroundResource(backgroundRes);
        // A rate of 30 gives ￥30. The checked row's text is also written to the summary price.
        String s = String.format("￥%s", item.rate);
        vipMoneyView.setText(s);
        vipSelect.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        if (isChecked)
            moneyView.setText(s);
        childViewParent.addView(itemView);

        vipTitle.setText(item.detail);
        // Plans without a name hide the time-limit line and pad the title on all sides instead.
        if (TextUtils.isEmpty(item.name)) {
            vipTimeLimit.setVisibility(View.GONE);
            vipTitle.setPadding(padding, padding, padding, padding);
        } else {
            vipTimeLimit.setText(item.name);
        }
    }
}
