package tai.mengzhu.circle.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A list with one selected row. FilterActivity calls it the selection; the Beautify, Graffiti and
 * Watermark pickers call it the check, so both names lead to the same position.
 */
abstract class SelectableAdapter<T, VH : BaseViewHolder>(layoutResId: Int, data: List<T>?) :
    BaseQuickAdapter<T, VH>(layoutResId, data?.toMutableList()) {

    var selectedPosition = 0

    val checkPosition: Int
        get() = selectedPosition

    /** The checked item. */
    val baseCheckData: T
        get() = getItem(selectedPosition)

    /** Moves the selection to [i] and rebinds the old and new rows; false when it did not move. */
    fun updateSelection(i: Int): Boolean {
        if (i == selectedPosition || i !in data.indices) return false
        val old = selectedPosition
        selectedPosition = i
        notifyItemChanged(old)
        notifyItemChanged(i)
        return true
    }

    fun getSelection() = selectedPosition

    fun updateCheck(i: Int) = updateSelection(i)

    fun checkData() = baseCheckData

    protected fun isChecked(item: T) = getItemPosition(item) == selectedPosition
}
