/*
 * Shows a rectangular region over the view, stored as fractions of the view's width and height,
 * dims everything around it, and lets the user edit it by touch. A press near one of the four
 * corner handles resizes from that corner. A press inside the frame moves it, and a press outside
 * draws a new frame from the press point. Each move rebuilds the region from the copy saved at the
 * press. Release reports the result through onRegionChanged, and cancel restores the saved copy. A
 * second finger turns the gesture into a pinch that only passes scale factors to onZoom.
 */
package ru.synelia.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

import ru.synelia.core.Region

class SubtitleRegionView(context: Context) : View(context) {
    /**
     * Normalized coordinates in the 0..1 range; assigning redraws the view, and drags assign it on
     * every move.
     */
    var region = Region()
        set(value) { field = value; invalidate() }
    /**
     * When false, the handles are hidden and touches only reach the pinch detector.
     */
    var editable = true
        set(value) { field = value; invalidate() }
    var onRegionChanged: ((Region) -> Unit)? = null
    var onZoom: ((Float) -> Unit)? = null
    /**
     * Receives the per-step scale factor from each onScale callback. Quick-scale is off, so a
     * single finger never zooms.
     */
    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean { onZoom?.invoke(detector.scaleFactor); return true }
    }).apply { isQuickScaleEnabled = false }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * -1 means idle. Values 0 to 3 are the corner handles in drawing order: top-left, top-right,
     * bottom-right, bottom-left. 4 means moving the frame and 5 means drawing a new one.
     */
    private var mode = -1
    private var downX = 0f
    private var downY = 0f
    /**
     * Region at the moment of the press; every edit mode derives from it, and a pinch or a cancel
     * restores it.
     */
    private var original = region
    private var zoomGesture = false
    private val density = resources.displayMetrics.density

    init {
        contentDescription = "Область субтитров: перетащите рамку или её углы. Вне рамки можно нарисовать новую область."
    }

    /**
     * Four bands darken only the area outside the frame, so the inside stays undimmed.
     */
    override fun onDraw(canvas: Canvas) {
        val r = pixelRect()
        paint.color = 0x88000000.toInt()
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, width.toFloat(), r.top, paint)
        canvas.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), paint)
        canvas.drawRect(0f, r.top, r.left, r.bottom, paint)
        canvas.drawRect(r.right, r.top, width.toFloat(), r.bottom, paint)
        paint.color = 0xff66e4b0.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * density
        canvas.drawRect(r, paint)
        paint.style = Paint.Style.FILL
        if (editable) listOf(r.left to r.top, r.right to r.top, r.right to r.bottom, r.left to r.bottom)
            .forEach { (x, y) -> canvas.drawCircle(x, y, 7f * density, paint) }
    }

    private fun pixelRect() = RectF(region.left * width, region.top * height, region.right * width, region.bottom * height)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Normalization divides by the view size, so a view that has not been laid out ignores
        // touches.
        if (width == 0 || height == 0) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            zoomGesture = false
            original = region
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (event.pointerCount > 1 && !zoomGesture) {
            // Удержанное случайное касание не должно изменять рамку при pinch.
            zoomGesture = true
            mode = -1
            region = original
        }
        scale.onTouchEvent(event)
        // Once a pinch starts, every event until the last finger lifts or the gesture is cancelled
        // is swallowed here.
        if (zoomGesture || !editable) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                parent?.requestDisallowInterceptTouchEvent(false)
                zoomGesture = false
            }
            return true
        }
        val x = (event.x / width).coerceIn(0f, 1f)
        val y = (event.y / height).coerceIn(0f, 1f)
        // The minimum frame is 48dp wide and 32dp tall, kept between 3% and 30% of the view. At
        // density 2 and a width of 1000 px this gives 96/1000 = 0.096. On a 200 px view at density
        // 3 it caps at 0.30.
        val minW = max(0.03f, 48f * density / width).coerceAtMost(0.30f)
        val minH = max(0.03f, 32f * density / height).coerceAtMost(0.30f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = x; downY = y; original = region
                val hit = pixelRect()
                // The hit radius is 32dp in pixels. indexOfFirst picks the first listed corner
                // when the radii overlap on a tiny frame.
                mode = listOf(hit.left to hit.top, hit.right to hit.top, hit.right to hit.bottom, hit.left to hit.bottom)
                    .indexOfFirst { (cx, cy) -> hypot(event.x - cx, event.y - cy) < 32f * density }
                if (mode == -1) mode = if (hit.contains(event.x, event.y)) 4 else 5
            }
            MotionEvent.ACTION_MOVE -> {
                region = when (mode) {
                    0 -> Region(x.coerceAtMost(original.right - minW), y.coerceAtMost(original.bottom - minH), original.right, original.bottom)
                    1 -> Region(original.left, y.coerceAtMost(original.bottom - minH), x.coerceAtLeast(original.left + minW), original.bottom)
                    2 -> Region(original.left, original.top, x.coerceAtLeast(original.left + minW), y.coerceAtLeast(original.top + minH))
                    3 -> Region(x.coerceAtMost(original.right - minW), original.top, original.right, y.coerceAtLeast(original.top + minH))
                    4 -> {
                        // Clamping the offset keeps the whole frame inside 0..1. With left 0.1 and
                        // right 0.9, a drag of +0.3 becomes +0.1.
                        val dx = (x - downX).coerceIn(-original.left, 1f - original.right)
                        val dy = (y - downY).coerceIn(-original.top, 1f - original.bottom)
                        Region(original.left + dx, original.top + dy, original.right + dx, original.bottom + dy)
                    }
                    // A new frame appears only once the drag spans both minW and minH; shorter
                    // drags keep the current region.
                    5 -> if (abs(x - downX) < minW || abs(y - downY) < minH) region
                         else Region(min(x, downX), min(y, downY), max(x, downX), max(y, downY))
                    else -> region
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    region = original
                } else {
                    // Only a completed release reports the region; moves in between just redraw.
                    onRegionChanged?.invoke(region)
                    performClick()
                }
                mode = -1
            }
            else -> return false
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
