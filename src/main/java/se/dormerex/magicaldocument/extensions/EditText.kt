package se.dormerex.magicaldocument.extensions

import android.view.MotionEvent
import android.widget.EditText

/**
 * Lets the text scroll inside a scrolling list: while a finger is down the parent does not take
 * the scroll over.
 */
fun EditText.makeScrollable() {
    isVerticalScrollBarEnabled = true
    setOnTouchListener { v, event ->
        v.parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL)
        false
    }
}
