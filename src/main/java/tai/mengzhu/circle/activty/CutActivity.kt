/*
 * Trims the input video to a start/end range chosen on a CutVideoView and exports it with FFmpeg.
 * resizeStickerView reads the duration from the player, resets the range to the full clip and
 * listens for handle changes. It keeps startMs and endMs up to date along with the two time
 * labels. exportVideo checks that range and then runs a seek-and-duration command. The FFmpeg
 * result goes to the base class's subscriber, and it ends in onExportSuccess or showErrorDialog.
 */
package tai.mengzhu.circle.activty

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegCommandList

import java.util.HashMap

import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.video.MediaSaver
import tai.mengzhu.circle.view.CutVideoView

/**
 * Lint's SetTextI18n check is suppressed for the whole class.
 */
@SuppressLint("SetTextI18n")
class CutActivity : BaseFunctionActivity() {
    private var viewCache: HashMap<Int, View>? = null
    /**
     * The selected range, set by the CutVideoView listener; the names and the divide by 1000 mark
     * these values as milliseconds.
     */
    private var startMs = 0
    private var endMs = 0
    private var duration = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_cut
    }

    override fun initViews() {
        super.initViews()
        (getCachedView(ViewIds.topBar) as QMUITopBarLayout).setTitle("视频裁剪")
        (getCachedView(ViewIds.cut_video_view) as CutVideoView).post {
            (getCachedView(ViewIds.cut_video_view) as CutVideoView).setVideoPath(
                getInputPath()
            )
        }
    }

    override fun exportVideo() {
        // Both values stay 0 until resizeStickerView runs, and a zero duration leaves them at 0
        // too, so this case is reported as a failed load.
        if (startMs == 0 && endMs == 0) {
            showNormalTip(getCachedView(ViewIds.topBar) as QMUITopBarLayout, "视频加载失败")
            return
        }
        // A range covering the whole clip would just copy the file, so export is refused.
        if (startMs == 0 && endMs == duration) {
            showNormalTip(getCachedView(ViewIds.topBar) as QMUITopBarLayout, "未裁剪，无需导出")
            return
        }

        showProgressDialog("正在导出")
        // Unlike the mosaic screen, output goes to the app's video directory with a "VID_" prefix
        // and the input's extension.
        val savePath = "${App.getContext().getVideoPath()}/VID_${FileNames.generateName()}." +
            FileNames.extensionOf(getInputPath())
        val cutCommand = RxFFmpegCommandList().also {
            it.append("-i")
            it.append(getInputPath())
            it.append("-ss")
            // With -ss placed after -i, FFmpeg seeks on the output side. For startMs 1500 and
            // endMs 4000 this gives -ss 1.5 -t 2.5, a 2.5-second clip.
            it.append((startMs / 1000f).toString())
            it.append("-t")
            it.append(((endMs - startMs) / 1000f).toString())
            it.append(savePath)
        }

        RxFFmpegInvoke.getInstance().runCommandRxJava(cutCommand.build()).subscribe(
            createExportSubscriber(savePath)
        )
    }

    override fun showErrorDialog(msg: String?) {
        QMUIDialog.MessageDialogBuilder(context).let { builder ->
            builder.setMessage(if (msg.isNullOrEmpty()) "裁剪失败，视频有误或格式不支持！" else msg)
            // The dialog cannot be cancelled or dismissed by an outside touch, so the action
            // button is the only way to close it.
            builder.setCancelable(false)
            builder.setCanceledOnTouchOutside(false)
            builder.addAction("确定", DismissListener)
            builder.show()
        }
    }

    override fun onExportSuccess(savePath: String) {
        // The file is passed to MediaSaver before finish(), so it is saved even though the screen
        // closes.
        MediaSaver.saveVideo(context, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    private object DismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    override fun resizeStickerView() {
        (getCachedView(ViewIds.video_player) as NiceVideoFilterPlayer).let {
            // Called after the player knows the clip length; the duration is truncated to Int,
            // which is the unit CutVideoView and the range fields use.
            duration = it.getDuration().toInt()
        }
        startMs = 0
        endMs = duration
        (getCachedView(ViewIds.cut_video_view) as CutVideoView).setDuration(duration,
            object : CutVideoView.OnRangeChangeListener {
                // Either handle can move without the other, so each bound is updated on its own
                // and both labels are refreshed.
                override fun onRangeChange(startTime: Int, endTime: Int) {
                    if (startMs != startTime) {
                        startMs = startTime
                    }
                    if (endMs != endTime) {
                        endMs = endTime
                    }
                    (getCachedView(ViewIds.tv_time1) as TextView).text = MediaSaver.formatTime(startTime.toLong())
                    (getCachedView(ViewIds.tv_time2) as TextView).text = MediaSaver.formatTime(endTime.toLong())
                }
            })
    }

    /**
     * Same lazy id-to-view cache as in the mosaic screen: the first lookup stores the findViewById
     * result.
     */
    fun getCachedView(id: Int): View? {
        viewCache?.get(id)?.let {
            return it
        } ?: run {
            return findViewById<View>(id).apply {
                if (viewCache == null) {
                    viewCache = HashMap()
                }

                viewCache!![id] = this
            }
        }
    }
}
