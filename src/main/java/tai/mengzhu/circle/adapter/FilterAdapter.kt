package tai.mengzhu.circle.adapter

import android.content.res.ColorStateList
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sazyii.jahjhi.nni.R
import tai.mengzhu.circle.entity.FilterModel

/** Filter picker of BeautifyActivity: the checked title takes [color] and shows the marker. */
class FilterAdapter(private val color: Int) :
    SelectableAdapter<FilterModel, BaseViewHolder>(R.layout.item_filter, FilterModel.loadFilter()) {

    override fun convert(holder: BaseViewHolder, item: FilterModel) {
        val checked = isChecked(item)
        holder.setImageResource(R.id.qiv2_item, item.icon)
        val title = holder.getView<TextView>(R.id.tv_item)
        title.text = item.title
        // The layout's own text colour is kept in the tag to restore unchecked rows.
        if (title.tag == null) title.tag = title.textColors
        title.setTextColor(if (checked) ColorStateList.valueOf(color) else title.tag as ColorStateList)
        holder.setVisible(R.id.v_item, checked)
    }
}
