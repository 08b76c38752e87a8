/*
 * Adds top spacing above every item whose adapter position is a multiple of three (0, 3, 6 and so
 * on), leaving other offsets untouched.
 */
package com.talnetor.examinationtreasure.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PageMeDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public PageMeDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A view being removed can report NO_POSITION (-1); -1 % 3 is -1 in Java, so it gets no
        // spacing.
        int position = parent.getChildAdapterPosition(view);
        if (position % 3 == 0) {
            outRect.top = spacing;
        }
    }
}
