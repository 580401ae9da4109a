/*
 * Colour swatches on SelectableAdapter: convert paints each row in its colour and shows the check
 * mark only at the selected position, and select moves that selection.
 */
package tai.mengzhu.circle.adapter

import android.graphics.Color
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sazyii.jahjhi.nni.R

/** Colour swatches; the checked one is framed. The no-arg form (Graffiti) has its own list. */
open class ColorAdapter(list: List<Int>) :
    SelectableAdapter<Int, BaseViewHolder>(R.layout.item_color, list) {

    constructor() : this(COLORS)

    fun select(position: Int) = updateCheck(position)

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setBackgroundColor(R.id.v_color, item)
        holder.setVisible(R.id.v_color_check, isChecked(item))
    }

    private companion object {
        /**
         * Black and white come first, then nineteen parsed hex colours: 21 entries, with black at
         * position 0, the initial selection.
         */
        val COLORS = listOf(Color.BLACK, Color.WHITE) + listOf(
            "#f44336", "#e91e63", "#9c27b0", "#673ab7", "#3f51b5", "#2196f3", "#03a9f4",
            "#00bcd4", "#009688", "#4caf50", "#8bc34a", "#cddc39", "#ffeb3b", "#ffc107",
            "#ff9800", "#ff5722", "#795548", "#9e9e9e", "#607d8b"
        ).map(Color::parseColor)
    }
}
