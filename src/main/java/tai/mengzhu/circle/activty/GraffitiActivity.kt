/*
 * Lets the user draw over a video and burns the drawing into a new video file. setupViews checks
 * the video, then wires the playback controls, which in turn wire the colour list, the eraser
 * toggle and the stroke-width seek bar. When the VideoView first prepares, the GraffitiView is
 * resized to the video's aspect ratio and the video's pixel size is kept in videoWidth and
 * videoHeight. saveGraffiti later scales the drawing bitmap up to that size on a background
 * thread, saves it and runs an overlay command whose output is handled by createCallback.
 * savedPosition carries the playback position across pause and resume.
 */
package tai.mengzhu.circle.activty

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import com.chad.library.adapter.base.listener.OnItemClickListener

import kotlin.concurrent.thread

import org.jetbrains.anko.internals.AnkoInternals

import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.adapter.ColorAdapter
import tai.mengzhu.circle.video.BitmapSaver
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.view.GraffitiView
import com.sazyii.jahjhi.nni.R

class GraffitiActivity : BaseVideoActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_graffiti
    }

    override fun setupViews() {
        initTopBar(findViewById<QMUITopBarLayout>(ViewIds.topBar), "添加涂鸦").run {

        // Playback, paint controls and frames are wired only when isVideoValid returns true;
        // otherwise only the top bar is set up.
        if (isVideoValid()) setupVideoControls().also { initFrames(findViewById(ViewIds.first_frame), findViewById(ViewIds.second_frame)) } }
    }

    private fun setupVideoControls() {
        findViewById<VideoView>(ViewIds.video_view).run {
            // This runs on every prepare and resumes from savedPosition if not playing, but the
            // sizing below is done once, guarded by sizeSet.
            setOnPreparedListener {
                if (!isPlaying) seekTo(savedPosition).also { start() }
                if (sizeSet) return@setOnPreparedListener
                // videoWidth and videoHeight stay 0 until this point; saveGraffiti uses them as
                // the target size of the overlay bitmap.
                videoWidth = it.videoWidth
                videoHeight = it.videoHeight
                // Fit the drawing area to the video's aspect ratio
                val params = this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).layoutParams
                val videoRatio = videoWidth.toFloat() / videoHeight
                val grafRatio = this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).width.toFloat() / this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).height
                // Example: a 1920x1080 video (ratio about 1.78) in a 1080x1440 view (ratio 0.75)
                // is wider, so the width stays 1080 and the height becomes 1080 / 1.78, about 607.
                // A taller video instead keeps the view height and narrows the width.
                if (videoRatio > grafRatio) {
                    params.width = this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).width
                    params.height = (this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).width / videoRatio).toInt()
                } else {
                    params.width = (videoRatio * this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).height).toInt()
                    params.height = this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).height
                }
                this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).layoutParams = params
                this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).resize(params.width, params.height)
                sizeSet = true
            }
            setVideo(this, videoPath)
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.ib_play).setOnClickListener {
            if (!findViewById<VideoView>(ViewIds.video_view).isPlaying) {
                findViewById<VideoView>(ViewIds.video_view).seekTo(savedPosition).also { findViewById<VideoView>(ViewIds.video_view).start() }.also { findViewById<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_pause) }
            } else {
                // Pausing goes through onPause so the current position is stored in savedPosition
                // before the video pauses.
                onPause().also { findViewById<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_play) }
            }
        }
        setupPaintControls()
    }

    private fun setupPaintControls() {
        val paintAdapter = ColorAdapter()
        paintAdapter.run {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: com.chad.library.adapter.base.BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // The colour is applied only when the adapter's select returns true for the
                    // tapped position.
                    if (paintAdapter.select(position)) findViewById<GraffitiView>(ViewIds.graffiti_view).setColor(paintAdapter.getItem(position))
                }
            })
        }
        findViewById<RecyclerView>(ViewIds.recycler_graffiti).run {
            layoutManager = LinearLayoutManager(this@GraffitiActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = paintAdapter
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.ib_graffiti_rubber).run {
            setOnClickListener {
                // The seek bar always shows the active tool's width minus 5, because progress p
                // stands for width p + 5. For example, an eraserWidth of 20 sets progress 15, and
                // the label then reads 20 through onProgressChanged.
                isSelected = !isSelected
                this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).setEraser(isSelected)
                this@GraffitiActivity.findViewById<SeekBar>(ViewIds.seek_bar_graffiti).progress = if (isSelected) {
                    setImageResource(R.mipmap.ic_graffiti_rubber_select)

                    this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).eraserWidth.toInt() - 5
                } else {
                    setImageResource(R.mipmap.ic_graffiti_rubber)

                    this@GraffitiActivity.findViewById<GraffitiView>(ViewIds.graffiti_view).graffitiWidth.toInt() - 5
                }
            }
        }
        findViewById<SeekBar>(ViewIds.seek_bar_graffiti).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(ViewIds.tv_graffiti_size).text = "粗细：" + (progress + 5)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The new width is applied only when the user releases the thumb, and it goes to the
            // eraser or the brush depending on the current mode.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (findViewById<GraffitiView>(ViewIds.graffiti_view).isEraserMode()) {
                    findViewById<GraffitiView>(ViewIds.graffiti_view).eraserWidth = (findViewById<SeekBar>(ViewIds.seek_bar_graffiti).progress + 5).toFloat()
                } else {
                    findViewById<GraffitiView>(ViewIds.graffiti_view).graffitiWidth = (findViewById<SeekBar>(ViewIds.seek_bar_graffiti).progress + 5).toFloat()
                }
            }
        })
    }

    override fun saveGraffiti() {
        // With nothing drawn, the method returns before pausing the video or showing the loading
        // state.
        if (!findViewById<GraffitiView>(ViewIds.graffiti_view).hasGraffiti()) {
            showTip(findViewById(ViewIds.topBar), "未添加涂鸦，无需保存")
            return
        }
        if (findViewById<VideoView>(ViewIds.video_view).isPlaying) findViewById<VideoView>(ViewIds.video_view).pause()
        showLoading("")
        // Scale the drawing to the video size, save it and overlay it onto the video
        thread {
            val tempBitmap = findViewById<GraffitiView>(ViewIds.graffiti_view).paintBit
            val matrix = Matrix()
            // The drawing is scaled from the view's size to the video's pixel size. A 1080x607
            // bitmap and a 1920x1080 video give a factor of about 1.78 on each axis; passing true
            // to createBitmap enables filtering while scaling.
            matrix.postScale(videoWidth * 1.0f / tempBitmap.width, videoHeight * 1.0f / tempBitmap.height)
            val tempBit = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.width, tempBitmap.height, matrix, true)
            val path = BitmapSaver.saveBitmap(this@GraffitiActivity, tempBit, App.getContext().getImagePath())
            val c = App.getContext()
            val outputPath = c.getVideoPath() + "/video_" + FileNames.generateName() + ".mp4"
            // The first input is the video and the second is the saved drawing; the overlay filter
            // draws the second input over the first, at the top-left corner by default.
            val cmd = "-i $videoPath -i $path -filter_complex overlay $outputPath"
            // The command is started back on the main thread, with the source video's duration and
            // a callback bound to outputPath.
            runOnUiThread {
                CommandRunner.execute(cmd, Jni.getDuration(videoPath), createCallback(outputPath))
            }
        }
    }

    /**
     * The value is in milliseconds from VideoView.currentPosition; it starts at 0, so the first
     * playback begins at the start.
     */
    private var savedPosition = 0

    /**
     * The position is recorded only while playing, so pausing an already paused video keeps the
     * earlier position.
     */
    override fun onPause() {
        if (findViewById<VideoView>(ViewIds.video_view).isPlaying) {
            savedPosition = findViewById<VideoView>(ViewIds.video_view).currentPosition
            findViewById<VideoView>(ViewIds.video_view).pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts from savedPosition on every resume in which the video is not already
        // playing.
        if (!findViewById<VideoView>(ViewIds.video_view).isPlaying) findViewById<VideoView>(ViewIds.video_view).seekTo(savedPosition).also { findViewById<VideoView>(ViewIds.video_view).start() }
    }

    /**
     * Set once the GraffitiView has been fitted to the video, so later prepares skip the resizing.
     */
    private var sizeSet = false
    private var videoWidth = 0
    private var videoHeight = 0

    companion object {
        fun start2(context: Context, path: String) {
            // The video path is passed as the "videoPath" extra.
            AnkoInternals.internalStartActivity(context, GraffitiActivity::class.java, arrayOf("videoPath" to path))
        }
    }
}
