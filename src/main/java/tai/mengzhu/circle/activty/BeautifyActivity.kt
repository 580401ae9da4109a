/*
 * Edits one local video. A player shows the video while a scrollable strip of thumbnails, one per
 * second, seeks it, and slide-up panels add a filter, a frame, stickers, text, graffiti and
 * mosaic, plus mute and voice toggles. The frame and all applied graffiti and stickers live only
 * as the backgrounds of v_frame and v_mask; appendFrameItem merges each applied layer into the
 * mask. Export runs from adCloseCallBack in a fixed order. Unapplied graffiti and then unapplied
 * stickers are settled by dialog, doFilter renders a filtered copy when a filter is chosen, and
 * exportVideo then overlays the saved overlay image with FFmpeg, copies the file, or reports that
 * nothing changed. Views are reached through findCachedView, and path holds the current source
 * file, which is replaced when the mosaic screen returns a new one.
 */
package tai.mengzhu.circle.activty

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.marvhong.videoeffect.m.g_2
import com.marvhong.videoeffect.stickers.StickerView
import tai.mengzhu.circle.view.GraffitiView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import tai.mengzhu.circle.video.MediaSaver
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import io.microshow.rxffmpeg.RxFFmpegInvoke
import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.ad.BaseActivity
import tai.mengzhu.circle.adapter.ColorAdapter
import tai.mengzhu.circle.adapter.FilterAdapter
import tai.mengzhu.circle.adapter.FrameAdapter
import tai.mengzhu.circle.adapter.TypefaceAdapter
import tai.mengzhu.circle.entity.FrameModel
import tai.mengzhu.circle.video.BitmapSaver
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.video.FrameExtractor
import tai.mengzhu.circle.video.PermissionHelper
import tai.mengzhu.circle.video.VideoUtils
import tai.mengzhu.circle.view.MyHorizontalScrollView
import kotlin.concurrent.thread

/**
 * The activity is opened with a "PATH" extra holding the video to edit; initViews() closes it at once
 * when that extra is missing or empty.
 */
@SuppressLint("SetTextI18n")
class BeautifyActivity : BaseActivity() {

    companion object {
        /**
         * A null context is ignored without error; otherwise the video path travels in the "PATH"
         * extra that initViews reads back.
         */
        fun start(context: Context?, media: String) {
            if (context != null) {
                context.startActivity(Intent(context, BeautifyActivity::class.java).putExtra("PATH", media))
            }
        }
    }

    /**
     * Its checkPosition is read in adCloseCallBack to choose between exporting path directly and
     * rendering through doFilter first.
     */
    private var filterAdapter: FilterAdapter?= null
    private var frameAdapter: FrameAdapter?= null //边框
    /**
     * The same FrameAdapter type as the frame list, but built from FrameModel.loadSticker() in
     * initSticker.
     */
    private var stickerAdapter: FrameAdapter?= null // 贴纸
    private var typefaceAdapter: TypefaceAdapter?= null // 字体
    private var colorAdapter: ColorAdapter?= null //文字颜色
    private var colorGraffitiAdapter: ColorAdapter?= null //涂鸦颜色
    /**
     * Set only by doFilter; onDestroy calls f() on it when it exists.
     */
    private var filterProcessor: g_2?= null
    /**
     * Holds the FFmpeg subscriber created in startExportOverlay so that onDestroy can call a() on
     * it.
     */
    private var ffmpegTask: io.microshow.rxffmpeg.f_2?= null
    /**
     * exportVideo reads this only when there is no overlay image, and reports nothing to export
     * only when this is false and the path it got still equals path.
     */
    private var isModified = false  // 标记是否已修改视频，决定是否需要重新导出
    /**
     * Created lazily on the first findCachedView call and keyed by view id.
     */
    private var viewCache:HashMap<Int, View?>?= null

    private var path:String?= null
    /**
     * The volume that the voice button restores; the mute button overwrites it only with a
     * non-zero current volume.
     */
    private var savedVolume = 0

    override fun getContentViewId(): Int {
        return R.layout.activity_beautify
    }

    override fun initViews() {
        // A missing extra is normalized to an empty string so that one isEmpty check covers both
        // cases, and the return skips all wiring on a screen that is already finishing.
        path = intent.getStringExtra("PATH") ?: ""
        if (path!!.isEmpty()){
            finish()
            return
        }
        (findCachedView(ViewIds.topBar) as QMUITopBarLayout).run {
            addLeftBackImageButton().setOnClickListener{ onBackPressed() }
            // Export is gated twice: the storage permission must be granted before showVideoAd
            // runs, and the export work itself lives in adCloseCallBack.
            val rightBtn = addRightImageButton(R.mipmap.ic_export, R.id.topbar_right_btn)
            rightBtn.setOnClickListener {
                PermissionHelper.request(this@BeautifyActivity, object : PermissionHelper.Callback {
                    override fun onGranted() {
                        showVideoAd()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        }
        (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).run {
            // The controller is attached before setUpStart, so its state overrides below are in
            // place for that first start.
            setController(getPlayerController())
            setUpStart(this@BeautifyActivity.path!!)
        }
        (findCachedView(ViewIds.qib_play) as QMUIAlphaImageButton).setOnClickListener {
            (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).run {
                // Pauses when isPlaying or n() is true and otherwise calls i(); the play and pause
                // icon is changed only from the controller's f() callback, not here.
                if (isPlaying || n()) {
                    pause()
                }else i()
            }
        }
        // initVolume reads the player's current volume, so it comes after the player is set up;
        // the remaining calls wire the thumbnail strip and one panel each.
        initVolume()
        initVideoFrames()
        initFilter()
        initFrame()
        initSticker()
        initText()
        initGraffiti()

        // Handles the mosaic screen's result. A non-empty PATH replaces path, sets isModified and
        // restarts the player on the new file; any other outcome calls start() to resume the
        // current video.
        val result = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK && it.data != null) {
                val path = it.data!!.getStringExtra("PATH")
                if (!path.isNullOrEmpty()) {
                    isModified = true  // 马赛克编辑产生新文件，标记为已修改
                    this.path = path
                    (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).setUpStart(this.path!!)
                }
            }else (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).start()
        }
        (findCachedView(ViewIds.qtv_mosaic) as QMUIAlphaTextView).setOnClickListener {
            // The mosaic screen gets the current path, which may already be an earlier mosaic
            // result, and P() is called on the player while it opens.
            result.launch(BeautifyMosaicActivity.createIntent(this, path!!))
            (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer?)?.P()
        }
        // Both banner containers are handed to the base class's showBannerAd.
        showBannerAd(findCachedView(ViewIds.bannerView) as FrameLayout, findCachedView(ViewIds.bannerView2) as FrameLayout)
    }

    //缓存查找到的View，避免重复查找
    fun findCachedView(resId: Int): View? {

        // Keeps one map per activity; a failed lookup is stored as null, and the null check below
        // makes the next call search again.
        if (viewCache==null)viewCache = hashMapOf()

        var view = viewCache!![resId]
        if (view==null){
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view

    }

    override fun onDestroy() {
        (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer?)?.O()
        // Removing message 0 ends the progress loop, which otherwise keeps reposting itself and
        // touching views after destruction.
        progressHandler.removeMessages(0)
        // Any export helpers that were created receive a() and f() before super.onDestroy runs.
        ffmpegTask?.a()
        filterProcessor?.f()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing here keeps the video from playing on while the screen is not in front.
        super.onPause()
        (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).pause()
    }

    /**
     * Holds the export work that runs after the ad. Posting to the top bar puts it on the main
     * thread, where the dialogs below must be shown.
     */
    override fun adCloseCallBack() {
        (findCachedView(ViewIds.topBar) as QMUITopBarLayout).post {
            (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).run {
                // Playback stops before any apply dialog appears, and it stays paused through the
                // export.
                if (isPlaying || n()) {
                    pause()
                }
            }

            // 先处理未应用的涂鸦，再处理未应用的贴纸，然后导出
            applyGraffitiIfNeeded {
                applyStickerIfNeeded {
                    showLoading("正在导出")
                    // When checkPosition is 0, path is exported as it is. Any other position goes
                    // through doFilter, whose completion callback calls exportVideo with the
                    // rendered file instead.
                    if (filterAdapter!!.checkPosition == 0) {
                        exportVideo(path!!)
                    } else {
                        doFilter()
                    }
                }
            }
        }
    }

    /**
     * Slides out the first visible panel, checking filter, frame, sticker, text and graffiti in
     * that order, so at most one panel hides per call; super.q() always runs afterwards.
     */
    override fun q() {
        when {
            (findCachedView(ViewIds.cl_filter) as ConstraintLayout).visibility == View.VISIBLE -> {
                slideOut(findCachedView(ViewIds.cl_filter) as ConstraintLayout)
            }
            (findCachedView(ViewIds.cl_frame) as ConstraintLayout).visibility == View.VISIBLE -> {
                slideOut(findCachedView(ViewIds.cl_frame) as ConstraintLayout)
            }
            (findCachedView(ViewIds.cl_sticker) as ConstraintLayout).visibility == View.VISIBLE -> {
                slideOut(findCachedView(ViewIds.cl_sticker) as ConstraintLayout)
            }
            (findCachedView(ViewIds.cl_text) as ConstraintLayout).visibility == View.VISIBLE -> {
                slideOut(findCachedView(ViewIds.cl_text) as ConstraintLayout)
            }
            (findCachedView(ViewIds.cl_graffiti) as ConstraintLayout).visibility == View.VISIBLE -> {
                slideOut(findCachedView(ViewIds.cl_graffiti) as ConstraintLayout)
            }
        }
        super.q()
    }

    //导出视频
    private fun exportVideo(path: String) {
        // Holds the file path of the saved overlay image, not a bitmap, and is null when neither
        // the frame nor the mask has a bitmap background.
        val bitmap = getBackgroundImgFromView()
        // With no overlay, an unchanged source (same path and not modified) writes nothing. A
        // filtered result, which always has a fresh path, or a mosaic result is copied as it is.
        if (bitmap.isNullOrEmpty()){
            // 未修改视频时直接提示
            if (path == this@BeautifyActivity.path && !isModified) {
                runOnUiThread {
                    dismissLoading()
                    showTopBarMessage(findCachedView(ViewIds.topBar) as QMUITopBarLayout, "未修改视频，无需导出")
                }
            } else {
                copyVideoToOutput(path)
            }
        }else {
            // startExportOverlay is posted to the main thread because exportVideo is also reached
            // from doFilter's completion callback.
            runOnUiThread{startExportOverlay(path, bitmap)}
        }
    }

    //复制视频到导出目录
    private fun copyVideoToOutput(path: String) {
        // The file copy and MediaSaver.saveVideo run on the calling thread; only the loading
        // dismissal, toast, result and finish are posted to the main thread.
        val destPath: String = App.getContext().getVideoPath() + "/" + FileNames.generateName() + ".mp4"
        VideoUtils.copyFile(path, destPath)
        MediaSaver.saveVideo(this, destPath)
        runOnUiThread {
            dismissLoading()
            Toast.makeText(this@BeautifyActivity, "导出成功", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /** 添加帧到列表 */
    private fun addFrameThumbnail(bitmap: Bitmap) {
        // The strip is passed as parent so the item gets its layout params, but attachToRoot is
        // false because addView below attaches it.
        val v = LayoutInflater.from(this).inflate(R.layout.item_baeutify, findCachedView(ViewIds.ll_beautify_frame)
            as LinearLayout, false)
        v.findViewById<ImageView>(ViewIds.iv_item).setImageBitmap(bitmap)

        // Labels count from 1: the first thumbnail (childCount 0) shows 1000 ms and the third
        // shows 3000 ms, one second per thumbnail.
        val time = (findCachedView(ViewIds.ll_beautify_frame) as LinearLayout).childCount + 1
        val millisInLong = time * 1000L
        val textView = v.findViewById<TextView>(ViewIds.tv_item)
        textView.text = MediaSaver.formatTime(millisInLong)
        (findCachedView(ViewIds.ll_beautify_frame) as LinearLayout).addView(v)
    }

    /**
     * Ties the thumbnail strip to playback: each message scrolls to the current position and then
     * reposts itself while the video keeps going.
     */
    private val progressHandler = object :Handler(Looper.getMainLooper()){

        override fun handleMessage(msg: Message) {
            if (isProgressEnabled){
              val durationMill  = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).currentPosition
                // The scale is 50 dp per second. At 2500 ms with dp2px(50) = 150 px, scrollTo =
                // 2.5 × 150 = 375 px.
                val scrollTo = (1.0 * durationMill / 1000 * (QMUIDisplayHelper.dp2px(mContext, 50)
                        )).toInt()
                (findCachedView(ViewIds.hsv_beautify) as MyHorizontalScrollView).smoothScrollTo(scrollTo, 0)
            }
            // The next message is sent with no delay while isPlaying or a() holds; once neither
            // does, the loop stops until startUpdate is called again.
            if ((findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).isPlaying
                || (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).a()) startUpdate()
        }

        // Callers remove message 0 first, which keeps the queue to a single pending progress
        // message.
        fun startUpdate(){
            sendEmptyMessage(0)
        }
    }
    /**
     * Cleared during any user scroll so the handler does not scroll the strip under the user's
     * finger, and set again when the strip comes to rest.
     */
    private var isProgressEnabled = true // 是否启用自动滚动
    /**
     * Links the strip and the player in both directions: a settled scroll seeks the video. The
     * strip also gets half a screen width of right padding, so it can scroll that much further
     * left past its last thumbnail.
     */
    private fun initVideoFrames() {
        (findCachedView(ViewIds.hsv_beautify) as MyHorizontalScrollView).setScrollViewListener { scrollType, scrollX ->
           isProgressEnabled = when(scrollType){
                MyHorizontalScrollView.ScrollType.IDLE->{
                    // This is the inverse of the handler's mapping. scrollX = 375 px at 150 px per
                    // 50 dp gives 375 / 150 × 1000 = 2500 ms, and the player seeks there and
                    // tv_time is refreshed.
                    val sec = 1.0 * scrollX / QMUIDisplayHelper.dp2px(this, 50) * 1000
                    val toLong = sec.toLong()
                    (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).seekTo(toLong)

                    (findCachedView(ViewIds.tv_time) as TextView).text = com.xiao.nicevideoplayer.c.a(toLong) + "/" +
                            com.xiao.nicevideoplayer.c.a((findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).duration.toLong())

                    // Returning true re-enables auto scrolling from the new position; every other
                    // scroll type returns false.
                    true
                }
                else ->false
           }
        }

        (findCachedView(ViewIds.ll_beautify_frame) as LinearLayout).setPadding(0, 0,
            QMUIDisplayHelper.getScreenWidth(this) / 2, 0)

        // Each frame that FrameExtractor delivers is posted to the strip, so thumbnails are added
        // on the main thread in the order they arrive.
        FrameExtractor.INSTANCE.forEachFrame(path!!){
            (findCachedView(ViewIds.ll_beautify_frame) as LinearLayout).post {
                addFrameThumbnail(it)
            }
        }
    }

    //自定义播放组件
    private fun getPlayerController() = object : NoneVideoPlayerController(this){
        // Reacts to player states by number. -1 and 7 show the play icon, stop the loop and call
        // a(); 2 calls k(); 3 and 5 show pause and restart the loop; 4 and 6 show play and stop
        // the loop; 8 resizes the video container.
        override fun f(playerState: Int) {
          when(playerState){
                -1, 7 ->{
                    (findCachedView(ViewIds.qib_play)as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
                    progressHandler.removeMessages(0)
                    a()
                }
                2 ->k()
                3, 5 ->{
                    (findCachedView(ViewIds.qib_play)as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_pause)
                    // Removing before startUpdate means repeated states never leave two progress
                    // loops running side by side.
                    progressHandler.removeMessages(0)
                    progressHandler.startUpdate()
                }
                4, 6 ->{
                    (findCachedView(ViewIds.qib_play)as QMUIAlphaImageButton).setImageResource(R.mipmap.ic_play)
                    progressHandler.removeMessages(0)
                }
                8 ->{

                  // Fits fl_beautify to the video's aspect ratio within its current size.
                  val layoutParams = (findCachedView(ViewIds.fl_beautify)as FrameLayout).layoutParams// 获取布局参数对象


                  val videoRatio = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).run {
                      videoWidth/videoHeight.toFloat()
                  }
                  val layoutRatio = (findCachedView(ViewIds.fl_beautify)as FrameLayout).width / (findCachedView(ViewIds.fl_beautify)as FrameLayout).height.toFloat()
                  // A 1920×1080 video (ratio 1.78) in a 1080×1500 container (ratio 0.72) is
                  // width-bound and becomes 1080×607; a 720×1280 video (0.5625) in the same
                  // container is height-bound and becomes 843×1500.
                  if (videoRatio>layoutRatio){//宽为主，缩小
                      layoutParams.width = (findCachedView(ViewIds.fl_beautify)as FrameLayout).width
                      layoutParams.height = (((findCachedView(ViewIds.fl_beautify)as FrameLayout).width / videoRatio)).toInt()
                  }else{//高为主缩小
                      layoutParams.width = (videoRatio * (findCachedView(ViewIds.fl_beautify)as FrameLayout).height).toInt()
                      layoutParams.height = (findCachedView(ViewIds.fl_beautify)as FrameLayout).height
                  }
                  (findCachedView(ViewIds.fl_beautify)as FrameLayout).layoutParams = layoutParams
                }
               else ->Unit
            }
        }

        // Writes "position/duration" into tv_time, with both values from the player b passed
        // through com.xiao.nicevideoplayer.c.a.
        override fun l() {
            (findCachedView(ViewIds.tv_time)as TextView).text = "${com.xiao.nicevideoplayer.c.a(b.currentPosition.toLong())}/" +
                    com.xiao.nicevideoplayer.c.a(b.duration.toLong())
        }
    }

    //slide out
    private fun slideOut(view: View) {
        // Every panel shares these 200 ms slides, so q() and the cancel and confirm buttons hide
        // panels in the same way.
        QMUIViewHelper.slideOut(view, 200, null, true, QMUIDirection.TOP_TO_BOTTOM)
    }

    //slide in
    private fun slideIn(view: View) {
        QMUIViewHelper.slideIn(view, 200, null, true, QMUIDirection.BOTTOM_TO_TOP)
    }

    /**
     * Cancel and confirm both only hide the panel. The filter picked stays on the player either
     * way, and export reads the choice back from filterAdapter.checkPosition.
     */
    private fun initFilter() {
        (findCachedView(ViewIds.qtv_filter) as QMUIAlphaTextView).setOnClickListener {
            slideIn(findCachedView(ViewIds.cl_filter) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_filter_cancel) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_filter) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_filter_confirm) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_filter) as ConstraintLayout)
        }

        filterAdapter = FilterAdapter(ContextCompat.getColor(this,R.color.colorPrimary))
        // A filter is set on the player only when updateCheck returns true; its filterType is
        // converted through com.marvhong.videoeffect.o.a.c first.
        filterAdapter!!.setOnItemClickListener { _, _, i ->
            if (filterAdapter!!.updateCheck(i)) {
                val filter = filterAdapter!!.getItem(i)
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer)
                    .setFilter(com.marvhong.videoeffect.o.a.c(filter.filterType))
            }
        }
        (findCachedView(ViewIds.recycler_filter) as RecyclerView).run {
            // Change animations are turned off so that moving the check mark rebinds items in
            // place without RecyclerView's default cross-fade.
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = filterAdapter
        }
    }

    /**
     * The frame exists only as v_frame's background. An item sets its iconBig resource, and cancel
     * resets it to a transparent color, which getBackgroundImgFromView no longer treats as a
     * frame.
     */
    private fun initFrame() {
        (findCachedView(ViewIds.qtv_frame) as QMUIAlphaTextView).setOnClickListener {
            slideIn(findCachedView(ViewIds.cl_frame) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_frame_cancel) as QMUIAlphaImageButton).setOnClickListener {
            findCachedView(ViewIds.v_frame)!!.setBackgroundColor(Color.TRANSPARENT)
            slideOut(findCachedView(ViewIds.cl_frame) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_frame_confirm) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_frame) as ConstraintLayout)
        }

        frameAdapter = FrameAdapter()
        frameAdapter!!.setOnItemClickListener { _, _, i ->
            val frame = frameAdapter!!.getItem(i)
            // Only a background that ends up as a BitmapDrawable is picked up at export time.
            findCachedView(ViewIds.v_frame)!!.setBackgroundResource(frame.iconBig)
        }
        (findCachedView(ViewIds.recycler_frame) as RecyclerView).run {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 4)
            adapter = frameAdapter
        }

    }

    //合成边框和蒙层，缩放到视频尺寸后保存，返回图片路径
    private fun getBackgroundImgFromView(): String?{
        var bitmap: Bitmap? = null

        findCachedView(ViewIds.v_frame)!!.run {
            val background = this.background
            // Only BitmapDrawable backgrounds count; color or other drawables are ignored.
            if (background is BitmapDrawable)bitmap = background.bitmap
        }

        findCachedView(ViewIds.v_mask)!!.run {
            val background = this.background
            // When both layers exist, frame and mask are merged by mergeBitmap (frame first, mask
            // second) at the video's size; otherwise whichever one exists is used alone.
            if (background is BitmapDrawable)bitmap = if (bitmap != null) {
                BitmapSaver.mergeBitmap(bitmap!!,background.bitmap,
                    (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoWidth,
                    (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoHeight
                )
            } else background.bitmap
        }

        bitmap?.let {
            // Scales to the video's pixel size so the overlay lines up with the frame in FFmpeg.
            // For example, a 540×960 overlay on a 1080×1920 video gets a scale of 2 × 2.
            val matrix = Matrix()
            matrix.postScale(
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoWidth * 1f / it.width,
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoHeight * 1f / it.height
            )
            val scaled = Bitmap.createBitmap(
                it,
                0,
                0,
                it.width,
                it.height,
                matrix,
                true
            )
            // The returned path is what exportVideo tests for null or empty.
            return BitmapSaver.saveBitmap(this@BeautifyActivity,scaled,App.getContext().getImagePath())
        }
        return null
    }

    //导出视频 Overlay
    private fun startExportOverlay(filterFilePath: String, backgroundPath: String) {
        val destPath: String = App.getContext().getVideoPath() + "/" + FileNames.generateName() + ".mp4"
        // Builds "-i video -i image -filter_complex overlay dest". FFmpeg's overlay filter draws
        // the second input over the first at the top-left by default, which is why the image was
        // scaled to the video size.
        val cmdlist = io.microshow.rxffmpeg.RxFFmpegCommandList().apply {
            append("-i")
            append(filterFilePath)
            append("-i")
            append(backgroundPath)
            append("-filter_complex")
            append("overlay")
            append(destPath)
        }.build()

        // The subscriber is kept in ffmpegTask for onDestroy. Its b() publishes the file and
        // closes the screen with RESULT_OK, while onError only dismisses the loading view and
        // shows an error, leaving the screen open.
        ffmpegTask = object : io.microshow.rxffmpeg.f_2(){
            override fun e(progress: Int, progressTime: Long) {
                println("beauty-onProgress: $progress")
            }

            override fun b() {
                println("beauty-onFinish")
                dismissLoading()
                Toast.makeText(this@BeautifyActivity, "导出成功",
                    Toast.LENGTH_SHORT).show()
                MediaSaver.saveVideo(mContext,destPath)
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onCancel() {
                println("beauty-onCancel")
            }

            override fun onError(message: String?) {
                println("beauty-onError")
                dismissLoading()
                showTopBarError(findCachedView(ViewIds.topBar) as QMUITopBarLayout,
                    "导出失败，可能视频被处理过或格式支持")
            }
        }.apply { RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist).subscribe(this) }

    }

    //给视频添加滤镜
    private fun doFilter() {
        // Starts from the player's comproserParams and changes only the output path, which is a
        // fresh generated name in the video directory.
        val params = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).comproserParams
        params.b_3 = App.getContext().getVideoPath() + "/" + FileNames.generateName() + ".mp4"
        // h() receives the callbacks and i() is called last. b() hands the new file to
        // exportVideo, and c() deletes the file at params.b_3 and shows an error on the main
        // thread.
        filterProcessor = g_2(params).apply {
            h(object : g_2.b {
                override fun a(progress: Double) {
                    println("doFilter---onProgress: $progress")
                }

                override fun b() {
                    println("doFilter---onCompleted")
                    // This path always differs from this.path, so exportVideo copies it when there
                    // is no overlay instead of reporting it unchanged.
                    exportVideo(params.b_3)
                }

                override fun c(exception: Exception) {
                    println("doFilter---onFailed()")
                    runOnUiThread {
                        dismissLoading()
                        VideoUtils.deleteFile(params.b_3)
                        showTopBarError(findCachedView(ViewIds.topBar) as QMUITopBarLayout,
                            "保存失败！视频格式不支持或被处理过")
                    }
                }
            })
            i()
        }
    }

    private fun initVolume() {

        val themeColor = ContextCompat.getColor(this,R.color.colorPrimary)

        savedVolume = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).volume
        // A player that starts muted gets savedVolume = maxVolume / 2 in integer division (for
        // example 15 / 2 = 7), so the voice button has a level to restore, and mute is tinted as
        // active.
        if (savedVolume==0){
            savedVolume = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).maxVolume / 2
            setIconTint(findCachedView(ViewIds.qtv_mute) as QMUIAlphaTextView, R.mipmap.ic_beautify_mute, themeColor)
        }else setIconTint(findCachedView(ViewIds.qtv_voice) as QMUIAlphaTextView, R.mipmap.ic_beautify_voice, themeColor)

        (findCachedView(ViewIds.qtv_mute) as QMUIAlphaTextView).setOnClickListener {
            val vloume = (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).volume
            // When the volume is already 0 nothing happens, so savedVolume is never replaced by 0
            // here.
            if (vloume!=0){
                savedVolume = vloume
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).volume = 0
                setIconTint(findCachedView(ViewIds.qtv_mute) as QMUIAlphaTextView, R.mipmap.ic_beautify_mute, themeColor)
                setIconTint(findCachedView(ViewIds.qtv_voice) as QMUIAlphaTextView, R.mipmap.ic_beautify_voice, Color.WHITE)
            }
        }
        (findCachedView(ViewIds.qtv_voice) as QMUIAlphaTextView).setOnClickListener {
            // Restores savedVolume only when the volume differs, and swaps the tints so voice is
            // marked active and mute turns white.
            if ((findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).volume != savedVolume) {
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).volume = savedVolume
                setIconTint(findCachedView(ViewIds.qtv_mute) as QMUIAlphaTextView, R.mipmap.ic_beautify_mute, Color.WHITE)
                setIconTint(findCachedView(ViewIds.qtv_voice) as QMUIAlphaTextView, R.mipmap.ic_beautify_voice, themeColor)
            }
        }
    }

    /**
     * Opening graffiti first settles pending stickers and then makes graffiti_view visible. That
     * visibility is what applyGraffitiIfNeeded later treats as unapplied graffiti, and the eraser
     * toggle switches the seek bar between the eraser and pen widths.
     */
    private fun initGraffiti() {
        (findCachedView(ViewIds.qtv_graffiti) as QMUIAlphaTextView).setOnClickListener {
            applyStickerIfNeeded {
                slideIn(findCachedView(ViewIds.cl_graffiti) as ConstraintLayout)
                (findCachedView(ViewIds.graffiti_view) as GraffitiView).visibility = View.VISIBLE
            }
        }

        (findCachedView(ViewIds.qib_graffiti_cancel) as QMUIAlphaImageButton).setOnClickListener {
            // Cancel and confirm only hide the panel; graffiti_view stays visible, so the drawing
            // stays pending until another tool or export asks whether to apply it.
            slideOut(findCachedView(ViewIds.cl_graffiti) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_graffiti_confirm) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_graffiti) as ConstraintLayout)
        }

        // Gets its own list from getColorList, separate from the text color adapter's list.
        colorGraffitiAdapter = ColorAdapter(getColorList())
        colorGraffitiAdapter!!.setOnItemClickListener { _, _, i ->
            if (colorGraffitiAdapter!!.updateCheck(i)){
               (findCachedView(ViewIds.graffiti_view) as GraffitiView).setColor(colorGraffitiAdapter!!.baseCheckData)
            }
        }
        (findCachedView(ViewIds.recycler_color_graffiti) as RecyclerView).run {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter  = colorGraffitiAdapter
        }

        (findCachedView(ViewIds.qtv_eraser) as QMUIAlphaTextView).setOnClickListener {

            (findCachedView(ViewIds.qtv_eraser) as QMUIAlphaTextView)
                .run { isSelected = !isSelected }

            (findCachedView(ViewIds.graffiti_view) as GraffitiView).run{setEraser((findCachedView(ViewIds.qtv_eraser) as QMUIAlphaTextView).isSelected)}

            (findCachedView(ViewIds.sb_size) as SeekBar).progress = if ((findCachedView(ViewIds.graffiti_view) as GraffitiView)
                    .isEraserMode())((findCachedView(ViewIds.graffiti_view) as GraffitiView).eraserWidth - 5).toInt()
            else ((findCachedView(ViewIds.graffiti_view) as GraffitiView).graffitiWidth - 5).toInt()
        }

        (findCachedView(ViewIds.sb_size) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{

            // Widths are applied only when dragging stops, not on every progress change.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            // Width = progress + 5 for whichever mode is active, so progress 10 gives 15f. The
            // eraser toggle sets the bar back to that mode's width − 5, keeping the two widths
            // separate.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if ((findCachedView(ViewIds.graffiti_view) as GraffitiView).isEraserMode()){
                    (findCachedView(ViewIds.graffiti_view) as GraffitiView).setEraserWidth((findCachedView(ViewIds.sb_size) as SeekBar).progress + 5f)
                }else (findCachedView(ViewIds.graffiti_view) as GraffitiView).setGraffitiWidth((findCachedView(ViewIds.sb_size) as SeekBar).progress + 5f)
            }

        })
    }

    /**
     * Opening stickers first settles pending graffiti; picking an item passes the sticker_view and
     * the item's iconBig to d_2.a.
     */
    private fun initSticker() {
        (findCachedView(ViewIds.qtv_sticker) as QMUIAlphaTextView).setOnClickListener {
            applyGraffitiIfNeeded {
                slideIn(findCachedView(ViewIds.cl_sticker) as ConstraintLayout)
            }
        }

        (findCachedView(ViewIds.qib_sticker_cancel) as QMUIAlphaImageButton).setOnClickListener {
            // Cancel and confirm only hide the panel; stickers stay on sticker_view until
            // applyStickerIfNeeded handles them.
            slideOut(findCachedView(ViewIds.cl_sticker) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_sticker_confirm) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_sticker) as ConstraintLayout)

        }

        stickerAdapter = FrameAdapter(FrameModel.loadSticker())
        stickerAdapter!!.setOnItemClickListener { _, _, i ->
            val sticker = stickerAdapter!!.getItem(i)
            com.marvhong.videoeffect.stickers.d_2.a(findCachedView(ViewIds.sticker_view) as StickerView, sticker.iconBig)
        }
        (findCachedView(ViewIds.recycler_sticker) as RecyclerView).run {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 4)
            adapter = stickerAdapter
        }
    }

    /**
     * Text style comes from three controls: the checked colorAdapter and typefaceAdapter items and
     * sb_opacity. They are used when a text item is created and when the current e_2 sticker is
     * edited, and selecting such a sticker syncs the controls back.
     */
    private fun initText() {
        (findCachedView(ViewIds.qtv_text) as QMUIAlphaTextView).setOnClickListener {
            applyGraffitiIfNeeded{slideIn(
                findCachedView(ViewIds.cl_text) as ConstraintLayout
            )}
        }

        (findCachedView(ViewIds.qib_text_cancel) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_text) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_text_confirm) as QMUIAlphaImageButton).setOnClickListener {
            slideOut(findCachedView(ViewIds.cl_text) as ConstraintLayout)
        }

        (findCachedView(ViewIds.qib_add_text) as QMUIAlphaImageButton).setOnClickListener {
            // g() receives the callback. Its b() reads the text through dialog.b() and keeps the
            // dialog open with a toast when the text is null or empty.
            com.marvhong.videoeffect.stickers.g_2(this).run {
                g(object : com.marvhong.videoeffect.stickers.g_2.c(){
                    override fun b(dialog: com.marvhong.videoeffect.stickers.g_2) {
                        val s = dialog.b()
                        if (dialog.b().isNullOrEmpty()){
                            Toast.makeText(this@BeautifyActivity, "请输入文字", Toast.LENGTH_SHORT).show()
                        }else {
                            dialog.dismiss()
                    // The value passed is progress * 2 + 55: progress 0 gives 55 and progress 100
                    // gives 255.
                    com.marvhong.videoeffect.stickers.d_2.b(
                        findCachedView(ViewIds.sticker_view) as StickerView,
                        s ,
                        colorAdapter!!.baseCheckData,
                        typefaceAdapter!!.baseCheckData,
                        (findCachedView(ViewIds.sb_opacity) as SeekBar).progress * 2 + 55)
                        }
                    }

                })
                show()
            }
        }

        // Starts empty; the background thread at the end of initText fills it.
        typefaceAdapter = TypefaceAdapter()
        typefaceAdapter!!.setOnItemClickListener { _, _, i ->
            if (typefaceAdapter!!.updateCheck(i)){
                (findCachedView(ViewIds.sticker_view) as StickerView).currentSticker.run {
                    // Only an e_2 current sticker takes the typeface: H() receives it, D() is
                    // called, and invalidate redraws the view.
                    if (this is com.marvhong.videoeffect.stickers.e_2){
                        H(typefaceAdapter!!.getItem(i))
                        D()
                        (findCachedView(ViewIds.sticker_view) as StickerView).invalidate()
                    }
                }
            }
        }
        (findCachedView(ViewIds.recycler_typeface) as RecyclerView).run {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = typefaceAdapter
        }

        colorAdapter = ColorAdapter(getColorList())
        colorAdapter!!.setOnItemClickListener { _, _, i ->
            //选中，设置文字颜色
            if (colorAdapter!!.updateCheck(i)) {
                (findCachedView(ViewIds.sticker_view) as StickerView).currentSticker.run {
                    // Only an e_2 current sticker takes the color through G(), followed by a
                    // redraw.
                    if (this is com.marvhong.videoeffect.stickers.e_2){
                        G(colorAdapter!!.getItem(i))
                        (findCachedView(ViewIds.sticker_view) as StickerView).invalidate()
                    }
                }
            }
        }
        (findCachedView(ViewIds.recycler_color) as RecyclerView).run {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = colorAdapter
        }

        (findCachedView(ViewIds.sticker_view) as StickerView).setOnCheckStickerListener{
            // Moves both check marks to the selected sticker's C() and B() values, and maps A()
            // back onto the bar with (v − 55) / 2, so 255 gives 100.
            if (it is com.marvhong.videoeffect.stickers.e_2){
                typefaceAdapter!!.updateCheck(typefaceAdapter!!.getItemPosition(it.C()))
                colorAdapter!!.updateCheck(colorAdapter!!.getItemPosition(it.B()))
                (findCachedView(ViewIds.sb_opacity) as SeekBar).progress = (it.A() - 55) / 2
            }
        }
        (findCachedView(ViewIds.sb_opacity) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            // The label follows the bar live; the sticker itself changes only in
            // onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                (findCachedView(ViewIds.tv_opacity_v) as TextView).text = "${progress * 2 + 55}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?)  = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                (findCachedView(ViewIds.sticker_view) as StickerView).currentSticker.run {
                    if (this is com.marvhong.videoeffect.stickers.e_2){
                        E( (findCachedView(ViewIds.sb_opacity) as SeekBar).progress * 2 + 55)
                        (findCachedView(ViewIds.sticker_view) as StickerView).invalidate()
                    }

                }
            }

        })

        // 后台加载 assets/typeface 下的字体
        thread {
            // Typeface.DEFAULT always comes first, followed by one typeface per file in
            // assets/typeface; a null listing leaves only the default. Loading runs off the main
            // thread, and the list reaches the adapter through runOnUiThread.
            val typefaces = arrayListOf<Typeface>().apply {
                add(Typeface.DEFAULT)
                assets.list("typeface")?.forEach {
                    add(Typeface.createFromAsset(assets, "typeface/$it"))
                }
            }
            runOnUiThread {
                typefaceAdapter!!.setList(typefaces)
            }
        }

    }

    /**
     * Each call builds a new list of 21 colors: black, white, then the 19 hex strings below parsed
     * in order.
     */
    private fun getColorList() = arrayListOf<Int>().apply {
        add(Color.BLACK)
        add(Color.WHITE)

        val colors = arrayOf(
            "#f44336",
            "#e91e63",
            "#9c27b0",
            "#673ab7",
            "#3f51b5",
            "#2196f3",
            "#03a9f4",
            "#00bcd4",
            "#009688",
            "#4caf50",
            "#8bc34a",
            "#cddc39",
            "#ffeb3b",
            "#ffc107",
            "#ff9800",
            "#ff5722",
            "#795548",
            "#9e9e9e",
            "#607d8b"
        )

        for (color in colors) {
            add(Color.parseColor(color))
        }
    }

    //合并到蒙层背景
    private fun appendFrameItem(bitmap: Bitmap) {
        // Collects applied graffiti and stickers in v_mask's background. An existing bitmap is
        // merged with the new one at the video's size; otherwise the new bitmap becomes the mask.
        val background = findCachedView(ViewIds.v_mask)!!.background
        if (background is BitmapDrawable) {
            val merged = BitmapSaver.mergeBitmap(background.bitmap, bitmap,
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoWidth,
                (findCachedView(ViewIds.video_filter_player) as NiceVideoFilterPlayer).videoHeight)
            findCachedView(ViewIds.v_mask)!!.background = BitmapDrawable(resources, merged)
        } else {
            findCachedView(ViewIds.v_mask)!!.background = BitmapDrawable(resources, bitmap)
        }
    }

    //设置icon颜色
    private fun setIconTint(
        it: TextView,
        iconRes: Int,
        tintColor: Int
    ) = it.run {
        // Bounds are set by hand because setCompoundDrawables draws with the drawable's current
        // bounds. When no drawable is found, the top icon is cleared.
        val drawable = ContextCompat.getDrawable(this@BeautifyActivity, iconRes)
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        drawable?.setTint(tintColor)
        this.setCompoundDrawables(null, drawable, null, null)
        // The label text gets the same color, so the icon and text read as one active or inactive
        // state.
        this.setTextColor(tintColor)
    }

    //涂鸦可见时询问是否应用，再执行后续操作
    private fun applyGraffitiIfNeeded(let: () -> Unit) {
        // A hidden graffiti_view means nothing is pending, and let runs at once.
        if ((findCachedView(ViewIds.graffiti_view) as GraffitiView).visibility != View.VISIBLE)let()
        else {
            QMUIDialog.MessageDialogBuilder(this).run {
                // The dialog cannot be cancelled, so it closes only through one of its two
                // actions, and both of them run let.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("是否应用当前涂鸦")
                addAction("不应用") { dialog, _ ->
                    dialog.dismiss()
                    (findCachedView(ViewIds.graffiti_view) as GraffitiView).d()
                    (findCachedView(ViewIds.graffiti_view) as GraffitiView).visibility = View.GONE
                    let()
                }
                addAction("应用") { dialog, _ ->
                    dialog.dismiss()
                    (findCachedView(ViewIds.graffiti_view) as GraffitiView).run {
                        // The painting is copied with createBitmap and merged into the mask before
                        // d() is called and the view is hidden.
                        appendFrameItem(Bitmap.createBitmap(paintBit))
                        d()
                        visibility = View.GONE
                        let()
                    }
                }
                show()
            }
        }


    }

    //贴纸未锁定时询问是否应用，再执行后续操作
    private fun applyStickerIfNeeded(let: () -> Unit) {
        // When s() is true, let runs at once; otherwise the user decides whether to apply.
        if ((findCachedView(ViewIds.sticker_view) as StickerView).s())let()
        else {
            QMUIDialog.MessageDialogBuilder(this).run {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setMessage("是否应用当前修改")
                // Dismisses the dialog and runs let, leaving the stickers on sticker_view as they
                // are.
                addAction("不应用", ConfirmClickListener(let))
                addAction("应用") { dialog, _ ->
                    dialog.dismiss()
                    (findCachedView(ViewIds.sticker_view) as StickerView).run {
                        // setLocked(true) and setLocked(false) bracket the capture: k()'s bitmap
                        // is merged into the mask and u() is called before unlocking and running
                        // let.
                        setLocked(true)
                        appendFrameItem((findCachedView(ViewIds.sticker_view) as StickerView).k()!!)
                        u()
                        setLocked(false)
                        let()
                    }

                }
                show()
            }
        }
    }
}
