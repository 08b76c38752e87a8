/*
 * Draws a grid of items under section headers whose header sticks to the top of the list while
 * scrolling. getItemOffsets spaces ordinary items evenly across the columns and gives header rows
 * no offsets. onDrawOver paints the current section's title bar over the first visible item, and
 * pushes it upward when the next item belongs to another section. Both methods index tags by
 * adapter position, so tags must match the adapter item for item.
 */
package com.talnetor.examinationtreasure.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextPaint
import android.view.View
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.wangluo.R

/**
 * 这个类是用来渲染粘性头部的 主要是配合gridLayoutManagerSpanCount 这个来使用
 */
class StickyDecoration(private val tags: List<Model.Tag>, private val tagHeight: Float, private val mSpacing: Float) : RecyclerView.ItemDecoration() {
    /**
     * Column count used for spacing; it stays 6 and must equal the grid's span count, or the gaps
     * come out uneven.
     */
    private var mSpanCount = 6
    private val mPaint: Paint by lazy {
        val paint = Paint()
        paint.color = ContextCompat.getColor(MyApplication.sContext, R.color.colorDefCheckedBackground)
        paint
    }

    private val mTextPaint: TextPaint by lazy {
        val textSize = MyApplication.sContext.resources.getDimension(R.dimen.sp14)
        val mTextPaint = TextPaint()
        mTextPaint.color = ContextCompat.getColor(MyApplication.sContext, R.color.weakBlack)
        mTextPaint.textSize = textSize
        mTextPaint.isAntiAlias = true
        mTextPaint
    }
    private val mLeftMargin by lazy { MyApplication.sContext.resources.getDimension(R.dimen.dp17) }
    private fun getPosition(itemPosition: Int) = if (itemPosition > 4) 20 else 50

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        if (tags[itemPosition].isTag) return
        val column = itemPosition % mSpanCount

        // With spacing 12 and 6 columns, column 0 gets left 12 and right 2, and column 1 gets left
        // 10. Each inner gap therefore adds up to 12, and column 5 ends with right 12.
        outRect.left = (mSpacing - column * mSpacing / mSpanCount).toInt()
        outRect.right = ((column + 1) * mSpacing / mSpanCount).toInt()

        // Only the first mSpanCount positions get top spacing; every row below is already
        // separated by the bottom spacing of the row above.
        if (itemPosition < mSpanCount) {
            outRect.top = mSpacing.toInt()
        }
        outRect.bottom = mSpacing.toInt()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val itemCount = state.itemCount
        val left = parent.left + parent.paddingLeft
        val right = parent.right - parent.paddingRight
        // The cast throws if the RecyclerView uses any layout manager other than a
        // GridLayoutManager.
        val firstChildPos = (parent.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        if (firstChildPos == RecyclerView.NO_POSITION) return
        val child = parent.findViewHolderForAdapterPosition(firstChildPos)!!
        val titleStr = tags[firstChildPos].tagContent
        val nextPos = firstChildPos + 1
        var bottom = child.itemView.bottom
        // top is the header's bottom edge. With tagHeight 40 and the child scrolled to top -15,
        // top stays 40, so the header rests fully at the list's top.
        var top = Math.max(tagHeight, child.itemView.top.toFloat())
        // push the header up when the next item starts a different tag
        if (nextPos < itemCount
                && tags[nextPos].tagContent != titleStr) {
            // With child bottom 25 and top 40, top becomes 25 and the bar spans -15 to 25, sliding
            // off as the new section arrives.
            if (bottom < top) top = bottom.toFloat()
        }

        c.drawRect(left.toFloat(), top - tagHeight, right.toFloat(), top, mPaint)
        val fontMetrics = mTextPaint.fontMetrics
        // The text is centred vertically in the bar: with tagHeight 40, font top -20 and bottom 5,
        // the baseline sits 12.5 above top.
        val baseline = top - (tagHeight - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.bottom
        c.drawText(titleStr, left + mLeftMargin, baseline, mTextPaint)
    }

}
