/*
 * Base for editors built on a VideoView that save through an ffmpeg run. onCreate sets the layout
 * and calls setupViews; initTopBar makes back finish the screen and makes the save button call the
 * subclass's saveGraffiti. isVideoValid closes the screen when the "videoPath" file is missing,
 * and initFrames fills two image views with sampled frames. To save, a subclass shows the loading
 * dialog, then passes createCallback(outputPath) to CommandRunner.execute, which dismisses the
 * dialog and either publishes the output and closes the screen or shows a failure tip.
 */
package tai.mengzhu.circle.activty

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.sazyii.jahjhi.nni.R
import java.io.File
import tai.mengzhu.circle.ad.flashTip
import tai.mengzhu.circle.ad.Loading
import tai.mengzhu.circle.video.FrameExtractor
import tai.mengzhu.circle.video.MediaSaver

/** Base of the VideoView editors: holds the "videoPath" extra and saves through saveGraffiti(). */
abstract class BaseVideoActivity : AppCompatActivity() {
    private val loading = Loading(this)

    /**
     * Read from the intent on every access; a missing extra gives "", which isVideoValid rejects
     * because File("") does not exist.
     */
    val videoPath: String
        get() = intent.getStringExtra("videoPath") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setupViews()
    }

    abstract fun getLayoutId(): Int

    abstract fun setupViews()

    abstract fun saveGraffiti()

    fun initTopBar(topBar: QMUITopBarLayout, title: String) {
        topBar.setTitle(title)
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.topbar_right_btn).setOnClickListener { saveGraffiti() }
    }

    /** True when the file exists; otherwise tells the user and closes the screen. */
    fun isVideoValid(): Boolean {
        if (File(videoPath).exists()) return true
        Toast.makeText(this, "视频不存在", Toast.LENGTH_SHORT).show()
        finish()
        return false
    }

    /** Shows two frames of the video, in order, in [first] and [second]. */
    fun initFrames(first: ImageView, second: ImageView) {
        val views = arrayOf(first, second)
        // next advances inside the callback, before the UI post, so each frame keeps its own view
        // even when the posted updates run later.
        var next = 0
        FrameExtractor.sampleFrames(videoPath, 2, object : FrameExtractor.FrameCallback {
            override fun onFrame(frame: Bitmap) {
                val view = views[next++]
                // The bitmap is set through runOnUiThread, so the view is only touched on the UI
                // thread whichever thread delivers the frame.
                runOnUiThread { view.setImageBitmap(frame) }
            }

            override fun onDone() {}
        })
    }

    fun setVideo(videoView: VideoView, path: String) = videoView.setVideoPath(path)

    fun showTip(view: View, msg: String) = flashTip(view, QMUITipDialog.Builder.ICON_TYPE_INFO, msg)

    fun showLoading(msg: String) = loading.show(msg)

    /**
     * Both outcomes dismiss the loading dialog first. On success the file at outputPath is scanned
     * into the media store, a toast confirms and the screen finishes. On failure the tip is
     * anchored to the window's decor view and uses fixed text when the message is null.
     */
    fun createCallback(outputPath: String): CommandRunner.Callback = object : CommandRunner.Callback {
        override fun onSuccess() {
            loading.dismiss()
            MediaSaver.saveVideo(this@BaseVideoActivity, outputPath)
            Toast.makeText(this@BaseVideoActivity, "保存成功", Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onFailure(message: String?) {
            loading.dismiss()
            flashTip(window.decorView, QMUITipDialog.Builder.ICON_TYPE_FAIL, message ?: "保存失败")
        }
    }
}
