/*
 * Lets the user place stickers on a video preview, style the current one with a typeface, a colour
 * and a seek-bar value, and export the result. The two adapters and the opacity seek bar hold the
 * chosen style; applyStickerStyle copies it onto the current sticker, and the sticker listener
 * copies a checked sticker's style back into them. On export, the sticker layer is drawn to a
 * bitmap and scaled to the video's pixel size. That bitmap is saved and merged onto the source
 * with an FFmpeg overlay command. The sticker view stays locked until the export either fails or
 * closes the activity.
 */
package tai.mengzhu.circle.activty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.marvhong.videoeffect.stickers.StickerView
import com.marvhong.videoeffect.stickers.c
import com.marvhong.videoeffect.stickers.d_2
import com.marvhong.videoeffect.stickers.f_2
import com.marvhong.videoeffect.stickers.g_2
import com.marvhong.videoeffect.stickers.h_2
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlin.concurrent.thread

import org.jetbrains.anko.startActivity

import tai.mengzhu.circle.App
import tai.mengzhu.circle.ViewIds
import tai.mengzhu.circle.adapter.ColorAdapter2
import tai.mengzhu.circle.adapter.TypefaceAdapter2
import tai.mengzhu.circle.video.BitmapSaver
import tai.mengzhu.circle.video.FileNames
import tai.mengzhu.circle.video.MediaSaver

class WatermarkActivity : BaseFunctionActivity() {

    /**
     * Both adapters are lateinit and are assigned only in initTypefaceList and initColorPicker.
     * The listeners set up earlier read them only when they fire, so the order in initViews is
     * safe.
     */
    private lateinit var typefaceAdapter: TypefaceAdapter2
    private lateinit var colorAdapter: ColorAdapter2


    private fun initColorPicker() {
        colorAdapter = ColorAdapter2()
        colorAdapter.setOnItemClickListener { _, _, position ->
            if (colorAdapter.updateCheck(position))
                // Restyles the current sticker only when updateCheck reports true for the tapped
                // position.
                applyStickerStyle()
        }
        findViewById<RecyclerView>(ViewIds.recycler_color).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        (findViewById<RecyclerView>(ViewIds.recycler_color).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_color).adapter = colorAdapter
        colorAdapter.setList(buildColorList())
    }

    private fun setupListeners() {

        findViewById<StickerView>(ViewIds.sticker_view).setOnCheckStickerListener(object : StickerView.d_2 {
            override fun a(sticker: c?) {
                if (sticker is f_2) {
                    typefaceAdapter.updateCheck(typefaceAdapter.getItemPosition(sticker.F()))
                    colorAdapter.updateCheck(colorAdapter.getItemPosition(sticker.D()))
                    // Reverses the +55 used when writing the value, so a sticker set with progress
                    // 100 (value 155) shows 100 again.
                    findViewById<SeekBar>(ViewIds.sb_opacity).progress = sticker.B() - 55
                }
            }

        })
        // Only the two known radio ids toggle between the text panel and the icon list; any other
        // id changes nothing.
        findViewById<RadioGroup>(ViewIds.rg_watermark).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_watermark_text -> {
                    findViewById<LinearLayout>(ViewIds.ll_watermark).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ConstraintLayout>(ViewIds.cl_watermark_text).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ViewIds.recycler_watermark).visibility = View.GONE
                }
                R.id.rb_watermark_icon -> {
                    findViewById<LinearLayout>(ViewIds.ll_watermark).setBackgroundColor(Color.TRANSPARENT)
                    findViewById<ConstraintLayout>(ViewIds.cl_watermark_text).visibility = View.GONE
                    findViewById<RecyclerView>(ViewIds.recycler_watermark).visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }

        findViewById<SeekBar>(ViewIds.sb_opacity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Restyles only when the drag ends, not on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                applyStickerStyle()
            }

        })

        findViewById<QMUIAlphaImageButton>(ViewIds.ib_add_text).setOnClickListener {
            val builder = g_2(context)
            builder.g(object : g_2.c() {
                override fun b(dialog: g_2) {
                    val text = dialog.b()
                    // For empty input, super.b(dialog) and the sticker creation are both skipped;
                    // the user only gets a toast.
                    if (text.isEmpty()) {
                        Toast.makeText(this@WatermarkActivity, "请输入文字！", Toast.LENGTH_SHORT).show()
                        return
                    }
                    super.b(dialog)
                    // The third style value is the seek-bar progress plus 55, matching
                    // applyStickerStyle.
                    d_2.c(findViewById<StickerView>(ViewIds.sticker_view), text, colorAdapter.checkData(), typefaceAdapter.checkData(), findViewById<SeekBar>(ViewIds.sb_opacity).progress + 55)
                }
            })
            builder.show()
        }
    }

    private fun initTypefaceList() {
        typefaceAdapter = TypefaceAdapter2()
        typefaceAdapter.setOnItemClickListener { _, _, position ->
            if (typefaceAdapter.updateCheck(position))
                applyStickerStyle()
        }
        findViewById<RecyclerView>(ViewIds.recycler_typeface).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        (findViewById<RecyclerView>(ViewIds.recycler_typeface).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_typeface).adapter = typefaceAdapter
        loadTypefaces()
    }

    private fun loadTypefaces() {
        val typefaceList = ArrayList<h_2>()
        // The four fixed entries come first, so they sit at the head of the list before any asset
        // fonts.
        typefaceList.add(d_2.e())
        typefaceList.add(h_2("Serif", Typeface.SERIF))
        typefaceList.add(h_2("Sans-Serif", Typeface.SANS_SERIF))
        typefaceList.add(h_2("Monospace", Typeface.MONOSPACE))
        // Asset fonts are listed and loaded off the UI thread. The list is handed to the adapter
        // on the UI thread only after the worker has finished adding to it.
        thread {
            val files = assets.list("typeface")
            files?.forEach {
                // The label is the file name with ".ttf" removed, so "Kai.ttf" shows as "Kai". If
                // assets.list returns null, only the four fixed entries remain.
                typefaceList.add(h_2(it.replace(".ttf", ""), Typeface.createFromAsset(assets, "typeface/$it")))
            }
            runOnUiThread {
                typefaceAdapter.setNewInstance(typefaceList)
            }
        }
    }

    private fun applyStickerStyle() {
        val sticker = findViewById<StickerView>(ViewIds.sticker_view).currentSticker
        // Does nothing unless the current sticker is an f_2.
        if (sticker is f_2) {
            sticker.L(typefaceAdapter.checkData())
            sticker.K(colorAdapter.checkData())
            val offset = findViewById<SeekBar>(ViewIds.sb_opacity).progress + 55
            sticker.H(offset)
            sticker.G()
            // Invalidating redraws the view so the new style shows at once.
            findViewById<StickerView>(ViewIds.sticker_view).invalidate()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_watermark
    }

    override fun initViews() {
        super.initViews()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("文字添加")
        setupListeners()
        initTypefaceList()
        initColorPicker()
    }

    override fun exportVideo() {
        // When s() returns true, only a tip is shown and no export starts.
        if (findViewById<StickerView>(ViewIds.sticker_view).s()) {
            showNormalTip(findViewById<QMUITopBarLayout>(ViewIds.topBar),
                    "未添加水印，无需导出")
            return
        }

        // Locking the view keeps stickers from changing during the export. Only the error dialog's
        // button unlocks it.
        findViewById<StickerView>(ViewIds.sticker_view).setLocked(true)
        showProgressDialog("正在导出")
        thread {
            val bitmap = findViewById<StickerView>(ViewIds.sticker_view).k()
            // scale the sticker layer to the video's resolution before overlaying it
            val matrix = Matrix()
            // The multiply by a float forces float division. For example, a 540x960 bitmap on a
            // 1080x1920 video gets a scale of 2.0 on both axes, so the overlay matches the video
            // frame.
            matrix.postScale((findViewById<NiceVideoFilterPlayer>(ViewIds.video_player).videoWidth * 1.toFloat()) / bitmap.width,
                    (findViewById<NiceVideoFilterPlayer>(ViewIds.video_player).videoHeight * 1.toFloat()) / bitmap.height)
            val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The scaled bitmap is saved to the image path, and the returned path becomes FFmpeg's
            // second input.
            val overlay = BitmapSaver.saveBitmap(context, newBitmap, App.getContext().getImagePath())
            runOnUiThread {
                val movieDir = App.getContext().getVideoPath()
                // The output keeps the source's extension, taken from its last '.'. The source
                // file name may have none: the output is then written as mp4.
                val desFile = String.format("%s/VID_%s.%s", movieDir, FileNames.generateName(), FileNames.extensionOf(getInputPath()))
                // Builds "-i source -i overlay -filter_complex overlay out". FFmpeg's overlay
                // filter places the second input at the top-left by default, so a full-size
                // overlay covers the frame exactly.
                val command = RxFFmpegCommandList()
                command.append("-i")
                command.append(getInputPath())
                command.append("-i")
                command.append(overlay)
                command.append("-filter_complex")
                command.append("overlay")
                command.append(desFile)
                RxFFmpegInvoke.getInstance().runCommandRxJava(command.build()).subscribe(createExportSubscriber(desFile))
            }

        }
    }

    override fun showErrorDialog(errorMsg: String?) {
        val builder = QMUIDialog.MessageDialogBuilder(context)
        // A fixed failure message is used when errorMsg is null or empty.
        builder.setMessage(if (errorMsg.isNullOrEmpty()) "添加水印失败，视频有误或格式不支持！" else errorMsg)
        // The dialog cannot be cancelled or dismissed by an outside touch. The user must press the
        // button, which is the only path that unlocks the sticker view after a failure.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        builder.addAction("确定") { dialog, _ ->
            findViewById<StickerView>(ViewIds.sticker_view).setLocked(false)
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onExportSuccess(savePath: String) {
        // The file is passed to MediaSaver before the toast, and the activity then closes, so the
        // locked sticker view is never unlocked here.
        MediaSaver.saveVideo(context, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun resizeStickerView() {
        val lp = findViewById<StickerView>(ViewIds.sticker_view).layoutParams
        val videoViewProportion = findViewById<NiceVideoFilterPlayer>(ViewIds.video_player).videoWidth.toFloat() / findViewById<NiceVideoFilterPlayer>(ViewIds.video_player).videoHeight
        val stickerViewProportion = findViewById<StickerView>(ViewIds.sticker_view).width.toFloat() / findViewById<StickerView>(ViewIds.sticker_view).height
        // Fits the sticker view to the video's aspect ratio inside its current bounds. For a
        // 1920x1080 video (1.778) in a 1080x1440 view (0.75), the width stays 1080 and the height
        // becomes 607. For a 720x1280 video (0.5625) in the same view, the height stays 1440 and
        // the width becomes 810.
        if (videoViewProportion > stickerViewProportion) {
            lp.width = findViewById<StickerView>(ViewIds.sticker_view).width
            lp.height = (findViewById<StickerView>(ViewIds.sticker_view).width / videoViewProportion).toInt()
        } else {
            lp.width = (videoViewProportion * findViewById<StickerView>(ViewIds.sticker_view).height).toInt()
            lp.height = findViewById<StickerView>(ViewIds.sticker_view).height
        }
        findViewById<StickerView>(ViewIds.sticker_view).layoutParams = lp
    }

    private fun buildColorList(): ArrayList<Int> {
        // White and black come first, followed by 19 parsed hex colours, for 21 entries in all.
        val colorList = ArrayList<Int>()
        colorList.add(Color.WHITE)
        colorList.add(Color.BLACK)
        arrayOf("#f44336", "#e91e63", "#9c27b0", "#673ab7", "#3f51b5",
                "#2196f3", "#03a9f4", "#00bcd4", "#009688", "#4caf50",
                "#8bc34a", "#cddc39", "#ffeb3b", "#ffc107", "#ff9800",
                "#ff5722", "#795548", "#9e9e9e", "#607d8b").forEach {
            colorList.add(Color.parseColor(it))
        }
        return colorList
    }

    companion object {
        fun start(context: Context?, media: String) {
            // The media path goes into the intent under the key "Video"; a null context starts
            // nothing.
            context?.startActivity<WatermarkActivity>("Video" to media)
        }
    }
}
