/*
 * Shows an ImageView's drawable through a Matrix that the user can pinch-zoom, double-tap-zoom and
 * drag. When a layout pass finds a drawable other than the one last fitted, it reads the view and
 * drawable sizes, computes a fitting scale and the zoom limits derived from it, and centres the
 * image. Touch events go first to a double-tap detector, then through drag handling, and finally
 * to the scale detector. After each scale or drag step the matrix is clamped by a border check and
 * assigned to imageMatrix. Zoom animations are AutoScaleRunnable instances that repost themselves
 * every 16 ms.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.talnetor.examinationtreasure.tools.logE

class ZoomableImageView @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr)
    , ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private var mDrawable: Drawable? = null

    /**
     * Set when one move event's averaged pointer delta exceeds mTouchSlop, and reset whenever the
     * pointer count changes.
     */
    private var isCanDrag = false
    /**
     * True while a double-tap animation runs, so further double taps are swallowed;
     * AutoScaleRunnable clears it when it reaches its target.
     */
    private var isAutoScale = false

    /**
     * 初始化时的缩放比例，如果图片宽或高大于屏幕，此值将小于1
     * */
    private var mInitScale = 0f
    /**
     * All limits are multiples of mInitScale. A pinch may overshoot mMaxScale (4x) up to
     * mMaxOverflowScale (6x), and drop below mInitScale down to mMinScale (0.5x), but onScaleEnd
     * animates back into the range mInitScale to mMaxScale.
     */
    private var mMaxScale = 0f
    private var mMinScale = 0f

    private var mMaxOverflowScale = 0f
    /**
     * Double-tap target, 2x mInitScale.
     */
    private var mMidScale = 0f

    /**
     * 缩放矩阵
     * */
    private val mMatrix: Matrix by lazy { Matrix() }

    private var mLastX = 0f
    private var mLastY = 0f

    /**
     * 用于判断是否滑动
     * */
    private val mTouchSlop: Int

    private val scaleGestureDetector: ScaleGestureDetector

    private val mGestureDetector: GestureDetector

    /**
     * When the pointer count changes, mLastX and mLastY are re-based to the new average, so adding
     * or lifting a finger does not make the image jump.
     */
    private var mLastPointCount = 0

    /**
     * 当左右边界与View边界重合时，禁止继续拖动
     * */
    private var isCheckLeftAndRight = false
    /**
     * Set on every drag step in onTouch; false on an axis where the image is smaller than the
     * view, so checkBorderWhenTranslate clamps only the axes that overflow.
     */
    private var isCheckTopAndBottom = false

    private var mWidth = 0
    private var mHeight = 0
    /**
     * Intrinsic drawable size: the untransformed rectangle that getRectF maps.
     */
    private var mDrawableWidth = 0
    private var mDrawableHeight = 0

    init {
        setOnTouchListener(this)
        // The MATRIX scale type is what makes imageMatrix take effect.
        scaleType = ImageView.ScaleType.MATRIX

        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop

        scaleGestureDetector = ScaleGestureDetector(context, this)
        mGestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {

                if (isAutoScale)
                    return true
                isAutoScale = true

                val x = e.x
                val y = e.y

                // Example: with mInitScale 0.5, mMidScale is 1.0. At scale 0.5 a tap zooms to 1.0
                // around the tap point; at 1.0 or above it zooms back to 0.5.
                if (matrixScale < mMidScale)
                    postDelayed(AutoScaleRunnable(mMidScale, x, y), 16)
                else
                    postDelayed(AutoScaleRunnable(mInitScale, x, y), 16)

                imageMatrix = mMatrix

                return true
            }
        })
    }
    /**
     * Used after scaling. On an axis where the image is at least as large as the view, it closes
     * any gap at an edge; on a smaller axis, it centres the image. Example: view width 1000, image
     * 600 wide with right at 700 gives deltaX = 500 - 700 + 300 = 100, so the image spans
     * 200..800.
     */
    private fun checkBorderWhenScale() {
        val rectF = getRectF(mMatrix)
        var deltaX = 0f
        var deltaY = 0f

        if (rectF.height() >= mHeight) {
            if (rectF.top > 0)
                deltaY = -rectF.top
            if (rectF.bottom < mHeight)
                deltaY = mHeight - rectF.bottom
        }
        if (rectF.width() >= mWidth) {
            if (rectF.left > 0)
                deltaX = -rectF.left
            if (rectF.right < mWidth)
                deltaX = mWidth - rectF.right
        }

        if (rectF.width() < mWidth)
            deltaX = mWidth / 2 - rectF.right + rectF.width() / 2
        if (rectF.height() < mHeight)
            deltaY = mHeight / 2 - rectF.bottom + rectF.height() / 2

        mMatrix.postTranslate(deltaX, deltaY)

    }

    /**
     * Used after a drag, only on the axes flagged in onTouch; it moves an edge that has come
     * inside the view back to the view edge. Top is tested before bottom, and left before right.
     */
    private fun checkBorderWhenTranslate() {
        val rectF = getRectF(mMatrix)
        var deltaX = 0f
        var deltaY = 0f

        if (isCheckTopAndBottom) {
            if (rectF.top > 0)
                deltaY = -rectF.top
            else if (rectF.bottom < mHeight)
                deltaY = mHeight - rectF.bottom
        }
        if (isCheckLeftAndRight) {
            if (rectF.left > 0)
                deltaX = -rectF.left
            else if (rectF.right < mWidth)
                deltaX = mWidth - rectF.right
        }

        mMatrix.postTranslate(deltaX, deltaY)
    }

    /**
     * Reads only the X scale; every scale the code applies is uniform, so this stands for the
     * whole zoom.
     */
    private val matrixScale: Float
        get() {
            val values = FloatArray(9)
            mMatrix.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    /**
     * The drawable's on-screen bounds in view coordinates.
     */
    private fun getRectF(matrix: Matrix): RectF {
        val rectF = RectF()
        rectF.set(0f, 0f, mDrawableWidth.toFloat(), mDrawableHeight.toFloat())
        matrix.mapRect(rectF)
        return rectF
    }

    /**
     * If only the width overflows, the image is fitted to the width; if only the height overflows,
     * to the height; otherwise the smaller ratio is used, which also enlarges images smaller than
     * the view. Example: view 1000x2000 with drawable 2000x1000 gives mInitScale 0.5, mMidScale 1,
     * mMaxScale 2, mMaxOverflowScale 3 and mMinScale 0.25.
     */
    private fun initImageViewSize() {
        mInitScale = ((if ((mDrawableWidth > mWidth && mDrawableHeight < mHeight))
                    mWidth * 1.0f / mDrawableWidth
                else if ((mDrawableWidth < mWidth && mDrawableHeight > mHeight))
                    mHeight * 1.0f / mDrawableHeight
                else
                    Math.min(mHeight * 1.0f / mDrawableHeight, mWidth * 1.0f / mDrawableWidth)))

        mMaxOverflowScale = mInitScale * 6
        mMaxScale = mInitScale * 4
        mMinScale = mInitScale * 0.5f
        mMidScale = mInitScale * 2
    }

    private fun isMoveAction(dx: Double, dy: Double): Boolean = Math.sqrt(dx * dx + dy * dy) > mTouchSlop

    /**
     * Moves the drawable's centre to the view's centre, then scales about the view centre so that
     * point stays fixed.
     */
    private fun moveToCenter() {
        val dx : Float = mWidth / 2.0f - (mDrawableWidth / 2)
        val dy : Float = mHeight / 2.0f - (mDrawableHeight / 2)

        // Starts from identity, so an earlier image's zoom and pan do not carry over.
        mMatrix.reset()
        mMatrix.postTranslate(dx, dy)
        mMatrix.postScale(mInitScale, mInitScale, (mWidth / 2.0f), (mHeight / 2.0f))

        imageMatrix = mMatrix
    }

    /**
     * Each frame multiplies the matrix by 1.1 or 0.9 around (x, y), then applies the exact
     * remaining ratio once the target is reached or passed.
     */
    private inner class AutoScaleRunnable(val mTargetScale: Float, val x: Float,
                                          val y: Float) : Runnable {

        /**
         * 增大or减小 的梯度
         * */
        private val bigger = 1.1f
        private val small = 0.9f

        private var tempScale = 0f

        init {
            val currentScale: Float = matrixScale
            if (mTargetScale != currentScale)
                this.tempScale = (
                        if (currentScale < mTargetScale)
                            bigger
                        else
                            small
                        )
        }

        override fun run() {
            mMatrix.postScale(tempScale, tempScale, x, y)
            checkBorderWhenScale()
            imageMatrix = mMatrix

            val currentScale: Float = matrixScale
            // Example: from 1.0 toward 2.0, eight steps reach 2.14, so deltaScale = 2 / 2.14
            // brings the scale back to exactly 2.0.
            if (tempScale > 1f && currentScale < mTargetScale || tempScale < 1f && currentScale > mTargetScale)
                postDelayed(this, 16)
            else {
                val deltaScale: Float = mTargetScale / currentScale

                mMatrix.postScale(deltaScale, deltaScale, x, y)
                checkBorderWhenScale()
                imageMatrix = mMatrix

                isAutoScale = false
            }
        }

    }

    /**
     * Pairs with the registration in onAttachedToWindow, so a detached view gets no layout
     * callbacks.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * mDrawable is the drawable last fitted, so later layouts do not reset the user's zoom until
     * another drawable is set, as when a pooled view gets a new picture.
     */
    override fun onGlobalLayout() {
        if (mDrawable === drawable)
            return

        notifyChangeImage()
    }

    /**
     * Also callable from outside to force a refit. With a null drawable, the view size is still
     * recorded, but mDrawable and the matrix are left unchanged.
     */
    fun notifyChangeImage() {
        mWidth = width
        mHeight = height

        if (drawable == null)
            return

        logE("height = $height; width = $width")
        mDrawable = drawable
        mDrawableWidth = mDrawable!!.intrinsicWidth
        mDrawableHeight = mDrawable!!.intrinsicHeight

        logE("\n\ndrawable width = $mDrawableWidth; drawable height = $mDrawableHeight")

        initImageViewSize()
        moveToCenter()
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

    /**
     * After a pinch, animates back up to mInitScale about the view centre if below it, or down to
     * mMaxScale about the gesture focus if above it.
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {

        val matrixScale = matrixScale

        if (matrixScale < mInitScale) {
            postDelayed(AutoScaleRunnable(mInitScale, mWidth / 2.0f, mHeight / 2.0f), 16)
        }
        if (matrixScale > mMaxScale) {
            postDelayed(AutoScaleRunnable(mMaxScale, detector.focusX, detector.focusY), 16)
        }

    }

    /**
     * Applies the detector's incremental factor, damped outside the normal range. Below mInitScale
     * a shrink keeps half its effect (0.8 becomes 0.9); above mMaxScale a growth keeps a fifth
     * (1.1 becomes 1.02). Steps that would cross mMaxOverflowScale or mMinScale are dropped.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var scaleFactor = detector.scaleFactor
        val currentScale: Float = matrixScale * scaleFactor

        if ((currentScale >= mMaxOverflowScale && scaleFactor > 1.0f || currentScale <= mMinScale && scaleFactor < 1.0f))
            return true

        if (currentScale <= mInitScale && scaleFactor < 1.0f)
            scaleFactor += ((1.0f - scaleFactor) / 2)

        if (currentScale >= mMaxScale && scaleFactor > 1.0f)
            scaleFactor += (1.0f - scaleFactor) * 0.8f

        mMatrix.postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
        checkBorderWhenScale()
        imageMatrix = mMatrix

        return true
    }

    /**
     * A consumed double tap ends handling here. Otherwise the average of all pointers drives
     * dragging, and the scale detector's result is returned.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (mGestureDetector.onTouchEvent(event))
            return true

        var x = 0f
        var y = 0f
        val pointerCount = event.pointerCount

        for (i in 0..pointerCount-1) {
            x += event.getX(i)
            y += event.getY(i)
        }
        x /= pointerCount
        y /= pointerCount

        if (mLastPointCount != pointerCount) {
            isCanDrag = false
            mLastX = x
            mLastY = y
        }
        mLastPointCount = pointerCount

        val rectF: RectF = getRectF(mMatrix)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The 0.01 margin keeps float rounding from treating an exactly fitted image as
                // larger than the view.
                if ((rectF.width() > mWidth + 0.01 || rectF.height() > mHeight + 0.01)) {
                    if (parent is ViewPager)
                        parent.requestDisallowInterceptTouchEvent(true)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if ((rectF.width() > mWidth + 0.01 || rectF.height() > mHeight + 0.01)) {

                    if (parent is ViewPager)
                        parent.requestDisallowInterceptTouchEvent(true)
                }

                var dx = x - mLastX
                var dy = y - mLastY

                if (!isCanDrag)
                    isCanDrag = isMoveAction(dx.toDouble(), dy.toDouble())

                if (isCanDrag) {

                    val rectF = getRectF(mMatrix)

                    isCheckTopAndBottom = true
                    isCheckLeftAndRight = isCheckTopAndBottom

                    // On an axis where the image is narrower than the view, it neither moves nor
                    // gets clamped.
                    if (rectF.width() < mWidth) {
                        dx = 0f
                        isCheckLeftAndRight = false
                    }
                    if (rectF.height() < mHeight) {
                        dy = 0f
                        isCheckTopAndBottom = false
                    }

                    mMatrix.postTranslate(dx, dy)
                    checkBorderWhenTranslate()
                    imageMatrix = mMatrix
                }

                // Updated on every move, dragging or not, so the slop test measures each step
                // rather than the total distance.
                mLastX = x
                mLastY = y
            }

            // A zero count forces the next gesture's first event to re-base the last position.
            MotionEvent.ACTION_UP -> mLastPointCount = 0

        }

        return scaleGestureDetector.onTouchEvent(event)
    }
}
