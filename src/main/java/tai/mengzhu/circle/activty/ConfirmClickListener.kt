/*
 * Dialog action listener that dismisses the dialog it is given and then runs the stored action.
 */
package tai.mengzhu.circle.activty

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

class ConfirmClickListener(val action:()->Unit) : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog?, index: Int) {
        dialog!!.dismiss()
        action.invoke()
    }
}
