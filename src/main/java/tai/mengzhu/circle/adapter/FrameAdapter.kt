/*
 * Copies the given frames into the adapter's own mutable list and binds each row's image view to
 * the item's icon resource; the no-arg constructor uses FrameModel.loadFrame's list.
 */
package tai.mengzhu.circle.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sazyii.jahjhi.nni.R
import tai.mengzhu.circle.entity.FrameModel

/** Frame (no-arg) or sticker picker: shows each item's small icon. */
class FrameAdapter(list: List<FrameModel>) :
    BaseQuickAdapter<FrameModel, BaseViewHolder>(R.layout.item_frame, list.toMutableList()) {

    constructor() : this(FrameModel.loadFrame())

    override fun convert(holder: BaseViewHolder, item: FrameModel) {
        holder.setImageResource(R.id.iv_frame, item.icon)
    }
}
