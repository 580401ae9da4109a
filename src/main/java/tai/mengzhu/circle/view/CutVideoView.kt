/*
 * Trim-range picker drawn on a plain View. setVideoPath samples frames sized to the current height
 * and adds them on the UI thread. setDuration resets the range to the whole video and sets the
 * listener. onDraw centre-crops the frames into equal slots, then dims the parts outside the range
 * and draws white handles; onTouchEvent turns the finger's x into a time and moves the nearer
 * handle. Call setVideoPath after layout, because the frame count and bitmap height come from the
 * view's width and height.
 */
package tai.mengzhu.circle.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import tai.mengzhu.circle.video.FrameExtractor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A strip of the video's frames with two handles that choose the range to keep. The frames sit
 * between the handles' outer edges; the parts outside the range are dimmed.
 */
class CutVideoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnRangeChangeListener {
        fun onRangeChange(startTime: Int, endTime: Int)
    }

    private val frames = ArrayList<Bitmap>()
    /**
     * Starts at 1 so that onDraw's slot division is safe before any video is set.
     */
    private var frameCount = 1
    /**
     * 12 dp in pixels; this width is reserved at each end, outside the track.
     */
    private val handleWidth = 12 * resources.displayMetrics.density
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = RectF()
    private var duration = 0
    private var startMs = 0
    private var endMs = 0
    private var listener: OnRangeChangeListener? = null
    private var draggingStart = true

    private val trackWidth get() = width - 2 * handleWidth

    /** Samples about one frame per square of the view's height, scaled down to that height. */
    fun setVideoPath(path: String) {
        frames.clear()
        // E.g. a 1000 px by 100 px view at density 2 has a 952 px track, which gives 9 frames.
        frameCount = max(1, (trackWidth / max(1, height)).toInt())
        FrameExtractor.sampleFrames(path, frameCount, object : FrameExtractor.FrameCallback {
            override fun onFrame(frame: Bitmap) {
                val h = max(1, height)
                // Scaled to the view's height, keeping the aspect ratio; at h = 100 a 1920x1080
                // frame becomes 177x100.
                val small = Bitmap.createScaledBitmap(frame, max(1, frame.width * h / frame.height), h, true)
                // frames is changed only on the UI thread, where onDraw reads it.
                post { frames.add(small); invalidate() }
            }

            override fun onDone() = Unit
        })
    }

    fun setDuration(duration: Int, listener: OnRangeChangeListener) {
        this.duration = duration
        this.listener = listener
        startMs = 0
        endMs = duration
        invalidate()
    }

    /**
     * Maps time linearly across the track, and max(1, duration) keeps it from dividing by zero;
     * with a 952 px track and 10000 ms, 5000 ms lands at 24 + 476 = 500.
     */
    private fun xOf(ms: Int) = handleWidth + trackWidth * ms / max(1, duration)

    override fun onDraw(canvas: Canvas) {
        val slot = trackWidth / frameCount
        frames.forEachIndexed { i, bmp ->
            // Centre-crop each frame into its slot.
            dst.set(handleWidth + i * slot, 0f, handleWidth + (i + 1) * slot, height.toFloat())
            // The larger ratio makes the slot fully covered, and src takes the matching centred
            // part; a 177x100 bitmap in a 105.8x100 slot keeps columns 36 to 141.
            val scale = max(dst.width() / bmp.width, dst.height() / bmp.height)
            val w = (dst.width() / scale).toInt()
            val h = (dst.height() / scale).toInt()
            src.set((bmp.width - w) / 2, (bmp.height - h) / 2, (bmp.width + w) / 2, (bmp.height + h) / 2)
            canvas.drawBitmap(bmp, src, dst, paint)
        }
        // Without a duration only the frames are drawn; the dimming and the handles need
        // setDuration.
        if (duration <= 0) return
        val sx = xOf(startMs)
        val ex = xOf(endMs)
        val h = height.toFloat()
        paint.color = 0x99000000.toInt()
        canvas.drawRect(handleWidth, 0f, sx, h, paint)
        canvas.drawRect(ex, 0f, width - handleWidth, h, paint)
        paint.color = Color.WHITE
        // The start handle sits just left of its x and the end handle just right of its x, so at 0
        // and at the full duration they fill the outer margins.
        canvas.drawRect(sx - handleWidth, 0f, sx, h, paint)
        canvas.drawRect(ex, 0f, ex + handleWidth, h, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (duration <= 0) return false
        // With a 24 px handle and a 952 px track, a touch at x = 500 on a 10000 ms video gives
        // 5000; the result is clamped to 0..duration.
        val t = ((event.x - handleWidth) / trackWidth * duration).toInt().coerceIn(0, duration)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // DOWN only picks the nearer handle, with ties going to start, and keeps the
                // parent from taking the gesture; handles move only on MOVE.
                draggingStart = abs(t - startMs) <= abs(t - endMs)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // The handles keep at least a twentieth of the video apart, so start < end.
                val gap = max(1, duration / 20)
                // With duration 10000 the gap is 500, so with the end at 8000 the start stops at
                // 7500.
                if (draggingStart) startMs = min(t, endMs - gap) else endMs = max(t, startMs + gap)
                listener?.onRangeChange(startMs, endMs)
                invalidate()
            }
        }
        // Once a duration is set, every event is consumed, so the rest of the gesture keeps
        // arriving here.
        return true
    }
}
