/*
 * Item decoration for a two-column grid. Outer edges get 2.3 times the base spacing, and the gap
 * between the columns totals one base spacing. Every row gets vertical spacing below it, and the
 * first row also gets it above. The one position set through setExcludedPosition gets no offsets;
 * until it is set it is 0, so the first item gets none.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talnetor.examinationtreasure.wangluo.R;

public class SimulationDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int edgeSpacing;
    private int verticalSpacing;
    private int excludedPosition;

    public SimulationDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.dp15);
        edgeSpacing = (int)(2.3 * spacing);
        // Integer division runs first: 15px gives 15/5*3 = 9, and 16px gives 3*3 = 9 as well, not
        // 9.6. edgeSpacing for 15px is (int)34.5 = 34.
        verticalSpacing = spacing / 5 * 3;//间隔 取整
    }

    public void setExcludedPosition(int excludedPosition){
        this.excludedPosition = excludedPosition;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        // Even positions go to the left column. An excluded item still holds its position, so the
        // items after it keep the parity of their raw position.
        final int column = position % 2;
        if(position == excludedPosition)//跳过排除的位置
            return;
        if(column == 0){//第一列
            outRect.left = edgeSpacing;
            outRect.right = spacing / 2;
        }else{//第二列
            outRect.left = spacing / 2;
            outRect.right = edgeSpacing;
        }
        if(position < 2){//增加第一行的上间隔
            outRect.top = verticalSpacing;
        }
        outRect.bottom = verticalSpacing;
    }
}
