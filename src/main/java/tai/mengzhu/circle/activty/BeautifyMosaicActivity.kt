/*
 * Plays the video passed in the "PATH" extra and lets the user place a crop box over it; that box
 * becomes an FFmpeg delogo region written to a new file. The confirm button requests a storage
 * permission and, once it is granted, calls showVideoAd. The export itself starts from
 * adCloseCallBack, which posts applyMosaic. When the player controller reports state 8, the crop
 * view is resized to the video's aspect ratio, so crop-box coordinates can later be scaled
 * linearly into video pixels. On success the new path is returned to the caller as a RESULT_OK
 * extra and the activity finishes.
 */
package tai.mengzhu.circle.activty

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.f_2

import java.util.HashMap

import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.ad.BaseActivity
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.video.MediaSaver
import tai.mengzhu.circle.video.PermissionHelper

class BeautifyMosaicActivity : BaseActivity() {
    /**
     * Lazily created lookup from view id to view, filled by getCachedView so repeated lookups skip
     * findViewById.
     */
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var mPath: String
    /**
     * Held in a field so onDestroy can call a() on the running export subscriber.
     */
    private var mosaicTask: f_2? = null

    override fun getContentViewId(): Int = R.layout.activity_beautify_mosaic

    override fun initViews() {
        val path = intent.getStringExtra("PATH") ?: ""
        this.mPath = path
        // A missing extra becomes "", so a caller that omits "PATH" closes the screen before any
        // view is wired.
        if (path.isEmpty()) {
            finish()
            return
        }
        (getCachedView(ViewIds.btn_back) as QMUIAlphaImageButton).setOnClickListener { finish() }
        (getCachedView(ViewIds.btn_confirm) as QMUIAlphaImageButton).setOnClickListener {
            PermissionHelper.request(
                this@BeautifyMosaicActivity, object : PermissionHelper.Callback {
                    override fun onGranted() {
                        showVideoAd()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
        }
        (getCachedView(ViewIds.video_player) as NiceVideoPlayer).setController(
            createPlayerController()
        )
        (getCachedView(ViewIds.video_player) as NiceVideoPlayer).setUpStart(path)
        QMUIDialog.MessageDialogBuilder(this).let { builder ->
            builder.setMessage("拖动框到需要加马赛克的区域，确定即可！")
            builder.addAction(
                "确定",
                DismissListener
            )
            builder.show()
        }
        showBannerAd(
            getCachedView(ViewIds.ad_container1) as FrameLayout,
            getCachedView(ViewIds.ad_container2) as FrameLayout
        )
    }

    override fun adCloseCallBack() {
        (getCachedView(ViewIds.btn_back) as QMUIAlphaImageButton).post {
            // Posting defers applyMosaic to a later pass of the main-thread queue, after the
            // current callback has returned.
            applyMosaic()
        }
    }

    /**
     * The first call for an id runs findViewById and stores the result; later calls return the
     * stored view.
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

    override fun onDestroy() {
        (getCachedView(ViewIds.video_player) as NiceVideoPlayer?)?.K()

        // Null until applyMosaic has run, so the safe call skips it when no export was started.
        mosaicTask?.a()

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        (getCachedView(ViewIds.video_player) as NiceVideoPlayer).pause()
    }

    private object DismissListener :
        QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    /**
     * 打马赛克
     */
    private fun applyMosaic() {

        val mediaPlayer = getCachedView(ViewIds.video_player) as NiceVideoPlayer
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        } else {
            if (mediaPlayer.n()) {
                mediaPlayer.pause()
            }
        }

        showLoading("")
        // Edge coordinates are in crop-view pixels and are scaled by video size over view size.
        // For example, with a view 540 wide, a video 1080 wide and the left edge at 100, cropLeft
        // is 100 * 1080 / 540 = 200.
        val cropLeft: Int = (com.edmodo.cropper.cropwindow.edge.Edge.LEFT.getCoordinate() * mediaPlayer.getVideoWidth() / (getCachedView(ViewIds.crop_view) as com.edmodo.cropper.CropImageView).width).toInt()
        val cropTop: Int = (com.edmodo.cropper.cropwindow.edge.Edge.TOP.getCoordinate() * mediaPlayer.getVideoHeight() / (getCachedView(ViewIds.crop_view)as com.edmodo.cropper.CropImageView).height).toInt()
        // The width comes from the scaled right edge minus cropLeft minus 1. With the right edge
        // at 300 in the same 540-to-1080 case: 600 - 200 - 1 = 399.
        val cropWidth: Int = (com.edmodo.cropper.cropwindow.edge.Edge.RIGHT.getCoordinate() * mediaPlayer.getVideoWidth() / (getCachedView(ViewIds.crop_view)as com.edmodo.cropper.CropImageView).width).toInt() - cropLeft - 1
        val cropHeight: Int = (com.edmodo.cropper.cropwindow.edge.Edge.BOTTOM.getCoordinate() * mediaPlayer.getVideoHeight() / (getCachedView(ViewIds.crop_view)as com.edmodo.cropper.CropImageView).height).toInt() - cropTop - 1
        // The output goes in the app cache directory and keeps the input's extension, so FFmpeg
        // picks the same container type.
        val savePath = "${App.getContext().getCachePath()}/${FileNames.generateName()}" +
                "." + FileNames.extensionOf(mPath)
        val filterCommand = RxFFmpegCommandList().also {
            it.append("-i")
            it.append(mPath)
            it.append("-filter_complex")
            // FFmpeg's delogo filter fills the rectangle by interpolating from the surrounding
            // pixels, and show=0 keeps its outline from being drawn.
            it.append("delogo=x=$cropLeft:y=$cropTop:w=$cropWidth:h=$cropHeight:show=0")
            it.append(savePath)
        }

        mosaicTask = object : f_2() {
            override fun b() {
                println("mosaic-onFinish")
                dismissLoading()
                // The file is handed to MediaSaver before the result is sent, and the same
                // savePath is returned to the caller under "PATH".
                MediaSaver.saveVideo(mContext, savePath)
                (getCachedView(ViewIds.video_player) as NiceVideoPlayer?)?.L()
                val intent = Intent().also {
                    it.putExtra("PATH", savePath)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun e(progress: Int, progressTime: Long) {
                println("mosaic-onProgress: $progress")
            }

            override fun onCancel() {
                println("mosaic-onCancel")
            }

            override fun onError(message: String?) {
                println("mosaic-onError")
                dismissLoading()
                // Only the loading indicator is removed and a tip is shown; the activity stays
                // open, so the user can move the box and confirm again.
                showErrorTip(getCachedView(ViewIds.btn_back) as QMUIAlphaImageButton, "导出失败，可能视频被处理过或格式支持")
            }

        }

        RxFFmpegInvoke.getInstance().runCommandRxJava(filterCommand.build()).subscribe(mosaicTask)

    }

    companion object Launcher {
        /**
         * Stores the path under "PATH", the same key initViews reads back.
         */
        fun createIntent(context: Context?, path: String) = Intent(
            context,
            BeautifyMosaicActivity::class.java
        ).apply {
            putExtra("PATH", path)
        }
    }

    /**
     * 设置播放controller
     */
    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this@BeautifyMosaicActivity) {
            override fun f(playState: Int) {
                when (playState) {
                    7 -> {
                        (getCachedView(ViewIds.video_player) as NiceVideoPlayer).i()
                    }
                    8 -> {
                        // 按视频宽高比调整裁剪框大小
                        val cropImageView = getCachedView(ViewIds.crop_view) as com.edmodo.cropper.CropImageView
                        val params = cropImageView.layoutParams
                        val mediaPlayer = getCachedView(ViewIds.video_player) as NiceVideoPlayer
                        val videoWidth = mediaPlayer.getVideoWidth().toFloat()
                        val videoHeight = mediaPlayer.getVideoHeight().toFloat()
                        val videoWHRatio = videoWidth / videoHeight
                        val videoViewWHRatio = cropImageView.width.toFloat() / cropImageView.height.toFloat()
                        // This is an aspect-fit step. For a 1920x1080 video (ratio about 1.78) in
                        // a 1080x1200 view (0.9), the video is wider, so the box becomes 1080 wide
                        // and 1080 / 1.78 = 607 high.
                        if (videoWHRatio > videoViewWHRatio) {
                            params.width = cropImageView.width
                            params.height = (cropImageView.width / videoWHRatio).toInt()
                        } else {
                            params.width = (cropImageView.height * videoWHRatio).toInt()
                            params.height = cropImageView.height
                        }
                        cropImageView.layoutParams = params

                        // A blank bitmap of exactly the new size gives the cropper an image whose
                        // bounds match the visible video area.
                        cropImageView.setImageBitmap(
                            Bitmap.createBitmap(
                                params.width,
                                params.height,
                                Bitmap.Config.ARGB_8888
                            )
                        )
                    }
                }
            }
        }
    }
}
