/*
 * Horizontal scroll view that reports scroll phases to one listener. On release it records scrollX
 * and schedules idleCheck after 50 ms; idleCheck reschedules itself while the position keeps
 * changing. A new touch cancels any pending check.
 */
package tai.mengzhu.circle.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * Reports how it scrolls: TOUCH_SCROLL while the finger moves, FLING while it keeps moving after
 * release, IDLE once scrollX has stopped changing (checked every 50 ms).
 */
class MyHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    enum class ScrollType { IDLE, TOUCH_SCROLL, FLING }

    fun interface ScrollViewListener {
        fun onScrollChanged(scrollType: ScrollType, scrollX: Int)
    }

    private var listener: ScrollViewListener? = null
    private var lastScrollX = 0

    private val idleCheck = object : Runnable {
        override fun run() {
            if (scrollX == lastScrollX) {
                listener?.onScrollChanged(ScrollType.IDLE, scrollX)
            } else {
                lastScrollX = scrollX
                listener?.onScrollChanged(ScrollType.FLING, scrollX)
                // E.g. a fling at 0, then 300, 420, 420 reports FLING at 300 and 420, then IDLE at
                // 420.
                postDelayed(this, 50)
            }
        }
    }

    fun setScrollViewListener(listener: ScrollViewListener) {
        this.listener = listener
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Cancelling here stops an earlier fling's checks from reporting during the new drag.
            MotionEvent.ACTION_DOWN -> removeCallbacks(idleCheck)
            MotionEvent.ACTION_MOVE -> listener?.onScrollChanged(ScrollType.TOUCH_SCROLL, scrollX)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastScrollX = scrollX
                postDelayed(idleCheck, 50)
            }
        }
        // The superclass still handles every event, so scrolling and flinging behave as in
        // HorizontalScrollView.
        return super.onTouchEvent(ev)
    }
}
