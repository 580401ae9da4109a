package tai.mengzhu.circle.adapter

import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sazyii.jahjhi.nni.R

/** Typeface picker of BeautifyActivity: a sample text in each typeface, the checked one marked. */
class TypefaceAdapter : SelectableAdapter<Typeface, BaseViewHolder>(R.layout.item_typeface, null) {

    override fun convert(holder: BaseViewHolder, item: Typeface) {
        holder.getView<TextView>(R.id.tv_typeface).run {
            text = "字体"
            typeface = item
        }
        holder.setVisible(R.id.v_typeface_check, isChecked(item))
    }
}
