/*
 * A finger-drawing view that keeps finished strokes in an offscreen bitmap and the stroke in
 * progress in a path. A touch down starts the path. Moves extend it with smoothed curves and place
 * a ring under the finger. Lifting the finger commits the path to the bitmap through the canvas
 * made in onSizeChanged. onDraw paints the bitmap, then the live path and the ring. A bitmap
 * passed in is copied turned 90 degrees, and getRotatedBitmap turns the result back by -90
 * degrees.
 */
package se.dormerex.assa.components.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

class DrawingView : View {
    companion object {
        /**
         * Minimum movement in pixels along either axis before a move extends the path; smaller
         * jitter is ignored.
         */
        private const val TOUCH_TOLERANCE = 4f

    }

    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private var mPaint : Paint = Paint()
    private var mX = 0f
    private var mY = 0f
    private val mPath: Path = Path()
    private val mBitmapPaint: Paint = Paint(Paint.DITHER_FLAG)
    private val circlePaint : Paint = Paint()
    private val circlePath : Path = Path()

    constructor(c: Context) : super(c) {
        with(mPaint) {
            isAntiAlias = true
            isDither = true
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 12f
        }

        with(circlePaint) {
            isAntiAlias = true
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.MITER
            strokeWidth = 4f
        }
    }

    /**
     * The passed bitmap is copied a quarter turn clockwise, so 600x400 becomes 400x600, and
     * drawing goes onto that copy.
     */
    constructor(context: Context, oldBitmap: Bitmap?): this(context) {
        mBitmap = oldBitmap?.run {Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.width, oldBitmap.height,
                Matrix().apply {
                    postRotate(90f)
                }, true)
            }

    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // An existing bitmap is kept, so a passed-in image is not replaced on resize; otherwise a
        // blank one of the view's size is made. touchUp draws through this canvas, so it must
        // exist before the first stroke ends.
        mBitmap = mBitmap ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap!!)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mBitmap?.let { canvas.drawBitmap(it, 0f, 0f, mBitmapPaint) }

        canvas.drawPath(mPath, mPaint)
        canvas.drawPath(circlePath, circlePaint)
    }

    private fun touchStart(x: Float, y: Float) {
        mPath.reset()
        mPath.moveTo(x, y)
        mX = x
        mY = y
    }

    private fun touchMove(x: Float, y: Float) {
        val dx: Float = Math.abs(x - mX)
        val dy: Float = Math.abs(y - mY)
        // From (100,100), a move to (102,103) is ignored, while one to (105,101) passes because dx
        // is 5.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint of the last and new points, using the last point as control,
            // which rounds corners. For last (100,100) and new (110,120), the segment ends at
            // (105,110).
            mPath.quadTo(
                mX,
                mY,
                (x + mX) / 2,
                (y + mY) / 2
            )
            mX = x
            mY = y
            // A ring of radius 30 follows the finger only while it moves and is cleared on lift.
            circlePath.reset()
            circlePath.addCircle(mX, mY, 30f, Path.Direction.CW)
        }
    }

    private fun touchUp() {
        // quadTo stops at midpoints, so this reaches the last accepted point. The path is then
        // drawn into the bitmap and reset, so onDraw does not paint it twice.
        mPath.lineTo(mX, mY)
        circlePath.reset()
        // Commit the path to the bitmap
        mCanvas!!.drawPath(mPath, mPaint)
        mPath.reset()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x: Float = event.x
        val y: Float = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchUp()
                invalidate()
            }
        }
        // Returning true for every event keeps the move and up events of a gesture coming to this
        // view.
        return true
    }

    fun getBitmap(): Bitmap? {
        return mBitmap
    }

    /**
     * Returns a new copy turned a quarter turn counterclockwise, which reverses the constructor's
     * turn for a passed-in bitmap; getBitmap returns the drawn-on bitmap itself.
     */
    fun getRotatedBitmap(): Bitmap? {
        return mBitmap?.run {Bitmap.createBitmap(this, 0, 0, width, height,
            Matrix().apply {
                postRotate(-90f)
            }, true)
        }


    }
}
