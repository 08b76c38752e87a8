/*
 * Shows image sources in a paging dialog with one dot indicator per image, starting at a given
 * index. The Builder inflates the pager, attaches an ImagePageAdapter, draws the dots and keeps
 * the highlighted dot in step with the selected page. create() stores the built dialog so that
 * tapping an image can dismiss it.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.talnetor.examinationtreasure.wangluo.R;

public class ImagePageDialog extends AlertDialog {
    protected ImagePageDialog(@NonNull Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {

        Builder(@NonNull Context context) {
            super(context);
        }

        /**
         * Assigned only in create(); the adapter's tap handler dismisses it, so it is set before
         * the dialog can be shown.
         */
        private AlertDialog dialog;
        private ViewPager pager;
        private LinearLayout linearLayout;
        /**
         * Index of the highlighted dot, replaced on each page change so only one dot is enabled at
         * a time.
         */
        int oldIndex;

        public Builder(@NonNull Context context, ViewGroup parent, String [] src, int index) {
            this(context);

            // index must lie within src, since it selects both the starting page and an indicator
            // child; out of range, getChildAt returns null.
            oldIndex = index;

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_page, parent, false);
            pager = view.findViewById(R.id.dialog_page);
            linearLayout = view.findViewById(R.id.dialog_page_indicator);

            ImagePageAdapter adapter = new ImagePageAdapter(context, src);

            pager.setAdapter(adapter);
            pager.setCurrentItem(index);
            adapter.notifyDataSetChanged();
            // The listener is added after setCurrentItem, so the starting dot is styled by the
            // loop below and not by onPageSelected.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Dims the previous dot before lighting the new one; for example, moving from
                    // page 0 to 2 disables child 0 and enables child 2.
                    linearLayout.getChildAt(oldIndex).setBackgroundResource(R.drawable.disable_indicator);
                    linearLayout.getChildAt(position).setBackgroundResource(R.drawable.enable_indicator);
                    oldIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            adapter.setObserver( o -> dialog.dismiss());

            int marginRight = context.getResources().getDimensionPixelOffset(R.dimen.dp10);
            int indicatorSize = context.getResources().getDimensionPixelOffset(R.dimen.dp5);

            // One 5dp dot per source with a 10dp right margin; only the dot at index starts
            // enabled.
            for (int i = 0; i < src.length; i++) {
                View indicator = new View(context);
                indicator.setBackgroundResource(i != index ? R.drawable.disable_indicator : R.drawable.enable_indicator);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
                layoutParams.setMargins(0, 0, marginRight, 0);
                indicator.setLayoutParams(layoutParams);
                linearLayout.addView(indicator);
            }
            setView(view);
        }

        @Override
        public AlertDialog create() {
            // Keeps the created dialog for the dismiss handler and applies the custom window
            // background when a window exists.
            dialog = super.create();
            Window theWindow = dialog.getWindow();
            if (null != theWindow) theWindow.setBackgroundDrawableResource(R.drawable.dialog_bg);
            return dialog;
        }
    }
}
