package tai.mengzhu.circle.adapter

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.marvhong.videoeffect.stickers.h_2
import com.sazyii.jahjhi.nni.R

/** Typeface picker of WatermarkActivity: each name in its own typeface, the checked one marked. */
class TypefaceAdapter2 : SelectableAdapter<h_2, BaseViewHolder>(R.layout.item_typeface, null) {

    override fun convert(holder: BaseViewHolder, item: h_2) {
        holder.getView<TextView>(R.id.tv_typeface).run {
            text = item.name
            typeface = item.typeface
        }
        holder.setVisible(R.id.v_typeface_check, isChecked(item))
    }
}
