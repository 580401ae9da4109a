package tai.mengzhu.circle.activty

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Dismisses first, then runs the action, the same order as the inline dialog buttons.
 */
class ConfirmClickListener(val action:()->Unit) : c.b {
    override fun a(dialog: b?, index: Int) {
        dialog!!.dismiss()
        action.invoke()
    }
}
