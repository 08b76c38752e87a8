/*
 * Item decoration that spaces grid items evenly by splitting the spacing across columns, with
 * outer edges added when includeEdge is true.
 */
package com.talnetor.examinationtreasure.common

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpaceItemDecoration(private val spanCount: Int, private val spacing: Float, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The column is taken from the adapter position, which is correct only when every item
        // takes one span.
        val column = position % spanCount

        if (includeEdge) {// 包含边缘：左右间距按列均分，首行加顶部间距，每项加底部间距
            // With spanCount 3 and spacing 30, the columns get left/right 30/10, 20/20 and 10/30,
            // so every gap and both edges are 30.
            outRect.left = (spacing - column * spacing / spanCount).toInt() // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = ((column + 1) * spacing / spanCount).toInt() // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing.toInt()
            }
            outRect.bottom = spacing.toInt() // item bottom
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0, leaving 30 between
            // columns and none at the sides.
            outRect.left = (column * spacing / spanCount).toInt() // column * ((1f / spanCount) * spacing)
            outRect.right = (spacing - (column + 1) * spacing / spanCount).toInt() // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing.toInt() // item top
            }
        }
    }
}
