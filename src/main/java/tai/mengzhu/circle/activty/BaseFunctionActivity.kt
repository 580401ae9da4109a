/*
 * Base for single-function editors that play one input video and export a result. onCreate sets
 * the layout from getLayoutId, then calls initViews, which starts the player and wires the top
 * bar: back finishes, and the export button calls the subclass's exportVideo. A subclass gets an
 * export subscriber from createExportSubscriber. Whichever way the subscriber ends, it hides the
 * loading dialog from showProgressDialog and calls onExportSuccess or showErrorDialog. The layout
 * must contain R.id.video_player and R.id.topBar, because initViews, onPause and onDestroy look
 * the player and bar up by those ids.
 */
package tai.mengzhu.circle.activty

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import io.microshow.rxffmpeg.f_2
import tai.mengzhu.circle.ad.flashTip
import tai.mengzhu.circle.ad.Loading

/** Base of the single-function editors: plays the "Video" extra and exports through the top bar's button. */
abstract class BaseFunctionActivity : AppCompatActivity() {
    /**
     * Holds at most one dialog reference: each show replaces it and dismiss clears it.
     */
    private val loading = Loading(this)
    /**
     * Set by the init block of each subscriber that createExportSubscriber builds, so it holds the
     * most recent one; null until the first is created.
     */
    private var export: f_2? = null

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
    }

    abstract fun getLayoutId(): Int

    abstract fun exportVideo()

    /**
     * A missing extra gives an empty string rather than null.
     */
    fun getInputPath(): String = intent.getStringExtra("Video") ?: ""

    open fun initViews() {
        findViewById<NiceVideoFilterPlayer>(R.id.video_player).run {
            setController(object : NoneVideoPlayerController(this@BaseFunctionActivity) {
                override fun f(playState: Int) {
                    if (playState == 8) resizeStickerView()
                }
            })
            setUpStart(getInputPath())
        }
        findViewById<QMUITopBarLayout>(R.id.topBar).run {
            addLeftBackImageButton().setOnClickListener { finish() }
            addRightImageButton(R.mipmap.ic_export, R.id.topbar_right_btn).setOnClickListener { exportVideo() }
        }
    }

    /** Called once the player knows the video's size. */
    open fun resizeStickerView() {}

    open fun onExportSuccess(savePath: String) {}

    open fun showErrorDialog(msg: String?) {}

    fun showNormalTip(topBar: QMUITopBarLayout, msg: String) =
        flashTip(topBar, QMUITipDialog.Builder.ICON_TYPE_INFO, msg)

    fun showProgressDialog(msg: String) = loading.show(msg)

    fun hideLoading() = loading.dismiss()

    /**
     * Building the subscriber stores it in export. Its b override hides the loading dialog and
     * passes savePath unchanged to onExportSuccess. Its onError hides the dialog and passes the
     * message, which may be null, to showErrorDialog. Progress and cancel do nothing.
     */
    fun createExportSubscriber(savePath: String): f_2 = object : f_2() {
        init {
            export = this
        }

        override fun b() {
            hideLoading()
            onExportSuccess(savePath)
        }

        override fun e(progress: Int, progressTime: Long) {}

        override fun onCancel() {}

        override fun onError(message: String?) {
            hideLoading()
            showErrorDialog(message)
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<NiceVideoFilterPlayer>(R.id.video_player).pause()
    }

    override fun onDestroy() {
        findViewById<NiceVideoFilterPlayer>(R.id.video_player).O()
        // Stops a running export, as the screens do with their own ffmpeg runs.
        export?.a()
        super.onDestroy()
    }
}
