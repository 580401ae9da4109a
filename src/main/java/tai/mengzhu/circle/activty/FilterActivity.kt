/*
 * Lists filters in a horizontal strip under a video player, applies a tapped filter to the player
 * at once, and exports the filtered video to a new file. Selection state lives in the adapter, and
 * position 0 is treated as no filter to export. On export, the player's comproserParams gets an
 * output path in b_3 and is handed to g_2. A listener routes g_2's callbacks back to the UI
 * thread, where the file is saved and the screen closes, or an error dialog is shown.
 */
package tai.mengzhu.circle.activty

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.marvhong.videoeffect.a
import com.marvhong.videoeffect.m.g_2
import com.marvhong.videoeffect.o.b
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.jetbrains.anko.startActivity
import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.adapter.SelectableAdapter
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.video.MediaSaver

class FilterActivity : BaseFunctionActivity() {

    /**
     * Stays null until the first export, so the safe call in onDestroy does nothing if no export
     * was started.
     */
    private var exporter: g_2? = null

    companion object {
        fun start(
                context: Context?,
                media: String
        ) {
            // A null context is silently ignored; the media string travels under the "Video"
            // extra.
            if (context != null) {
                context.startActivity<FilterActivity>(
                        "Video" to media
                )
            }
        }
    }

    private lateinit var filterAdapter: SelectableAdapter<b, BaseViewHolder>

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_filter
    }

    override fun initViews() {
        super.initViews()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("视频滤镜")

        filterAdapter = FilterAdapter(R.layout.item_filter, com.marvhong.videoeffect.o.a.d())
        // The player is only given a new filter when updateSelection reports true for the tapped
        // position.
        filterAdapter.setOnItemClickListener { _, _, i ->
            if (filterAdapter.updateSelection(i)) {
                findViewById<NiceVideoFilterPlayer>(ViewIds.video_player)
                        .setFilter(com.marvhong.videoeffect.o.a.c(filterAdapter.getItem(i)))
            }
        }
        findViewById<RecyclerView>(ViewIds.recycler_filter).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        (findViewById<RecyclerView>(ViewIds.recycler_filter).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_filter).adapter = filterAdapter
    }

    override fun exportVideo() {
        // Position 0 is the adapter's initial selection, so an untouched strip exports nothing.
        if (filterAdapter.getSelection() == 0) {
            showNormalTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "未使用滤镜，无需导出")
            return
        }
        showProgressDialog("正在导出")
        //新建导出器，按照选择的视频和滤镜进行导出
        val comproserParams = findViewById<NiceVideoFilterPlayer>(ViewIds.video_player).comproserParams
        // Builds a path such as <videoPath>/VID_<generated name>.mp4. ExportListener later reads
        // the same b_3 field to know where the result was written.
        comproserParams.b_3 = (App.getContext().getVideoPath() + "/VID_" + FileNames.generateName() + ".mp4")
        exporter = g_2(comproserParams)
        //设置监听器
        exporter?.h(ExportListener(comproserParams));
        //开始导出
        exporter?.i();
    }

    override fun showErrorDialog(info: String?) {
        hideLoading()
        com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(context)
                .setMessage(if (info.isNullOrEmpty()) "渲染滤镜失败，视频有误或格式不支持！" else info)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addAction("确定", DismissClickListener.dismissListener)
                .show()
    }

    override fun onExportSuccess(savePath: String) {
        hideLoading()
        // The file is registered through MediaSaver before the activity closes itself.
        MediaSaver.saveVideo(context, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        exporter?.f()
    }

    /**
     * Each forwarding callback posts through runOnUiThread, so the activity's dialog and toast
     * code runs on the main thread whatever thread g_2 calls from; progress updates are ignored.
     */
    private inner class ExportListener(private val params: a) : g_2.b {
        override fun b() {
            runOnUiThread { onExportSuccess(params.b_3) }
        }

        override fun a(progress: Double) {}
        override fun c(e: Exception) {
            runOnUiThread { showErrorDialog(null) }
        }
    }

    private class DismissClickListener : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
        override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
            dialog.dismiss()
        }

        companion object {
            /**
             * One stateless instance is shared by every dialog.
             */
            val dismissListener = DismissClickListener()
        }
    }


    class FilterAdapter(layoutResId: Int, data: List<b>?) : SelectableAdapter<b, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: b) {
            helper.setImageResource(R.id.qiv2_item, com.marvhong.videoeffect.o.a.b(item))
            val tvItem = helper.getView<TextView>(R.id.tv_item)
            tvItem.setText(com.marvhong.videoeffect.o.a.a(item))
            // Compares this item's own position with selectedPosition, so only the selected item
            // shows v_item.
            tvItem.isSelected = selectedPosition == getItemPosition(item)
            helper.setVisible(R.id.v_item, tvItem.isSelected)
        }

        init {
            // Preselects the first item, so it starts highlighted and exportVideo sees 0 until the
            // user picks another.
            selectedPosition = 0
        }
    }
}
