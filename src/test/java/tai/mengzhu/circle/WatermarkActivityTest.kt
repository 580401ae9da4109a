/*
 * Drives WatermarkActivity in Robolectric on a real two-second video from TestVideos and checks
 * how the sticker view is sized, the text dialog, the pickers and the export. Each test must call
 * open() first, because it assigns video and act, and every view getter below reads act. The
 * helpers act as a user would: addText types into the sticker dialog and confirms it, pickers
 * clicks list rows and releases the opacity bar, and touch presses the sticker view. A sticker's
 * style is compared as colour, typeface item and alpha, where the alpha is expected to be 55 above
 * the bar's progress.
 */
package tai.mengzhu.circle

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.marvhong.videoeffect.stickers.StickerView
import com.marvhong.videoeffect.stickers.f_2
import com.marvhong.videoeffect.stickers.g_2
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tai.mengzhu.circle.activty.WatermarkActivity
import tai.mengzhu.circle.adapter.SelectableAdapter
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class WatermarkActivityTest {
    /**
     * Holds the made video and the frame folder that register writes beside it, so each test
     * starts from fresh files.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var video: String
    private lateinit var act: WatermarkActivity
    /**
     * These are getters, not fields: each read looks the view up again in the act that open()
     * assigned.
     */
    private val sv get() = act.findViewById<StickerView>(R.id.sticker_view)
    private val bar get() = act.findViewById<SeekBar>(R.id.sb_opacity)
    /**
     * The cast fails if the list's adapter is not a SelectableAdapter.
     */
    private fun adapter(id: Int) = act.findViewById<RecyclerView>(id).adapter as SelectableAdapter<*, *>
    private val colors get() = adapter(R.id.recycler_color)
    private val faces get() = adapter(R.id.recycler_typeface)
    private fun v(id: Int): View = act.findViewById(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() {
        // Makes a 320x240 video, the size make uses by default.
        video = TestVideos.make(tmp.root, 2)
        TestVideos.register(video)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        WatermarkActivity.start(host, video)
        // The intent is the one that WatermarkActivity.start sent from the host, so the screen
        // gets the extras its own helper writes.
        act = Robolectric.buildActivity(WatermarkActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Runs the main looper until the player knows the video size and the typeface list has
        // items.
        TestVideos.waitFor { act.findViewById<NiceVideoFilterPlayer>(R.id.video_player).videoWidth > 0 && faces.itemCount > 0 }
        idle()
    }

    private fun addText(text: String): g_2 {
        v(R.id.ib_add_text).performClick()
        // The cast fails unless the latest dialog is the text dialog that the click opened.
        val dialog = ShadowDialog.getLatestDialog() as g_2
        // single() also checks that the dialog holds exactly one EditText and one Button.
        all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        all(dialog.window!!.decorView).filterIsInstance<Button>().single().performClick()
        idle()
        return dialog
    }

    /**
     * Lists the view and all its descendants, parents before children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.run { (0 until childCount).flatMap { all(getChildAt(it)) } } ?: listOf())

    /** Clicks the colour and typeface rows and releases the opacity bar at [progress]. */
    private fun pickers(color: Int, face: Int, progress: Int) {
        for ((id, i) in listOf(R.id.recycler_color to color, R.id.recycler_typeface to face)) {
            // The !! fails if the row is not laid out on screen.
            act.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
        // Setting the progress in code does not call onStopTrackingTouch, so the next line calls
        // it as releasing the thumb would.
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idle()
    }

    /**
     * Gives the colour, typeface item and alpha, in the order that want builds.
     */
    private fun style(s: f_2) = listOf(s.D(), s.F(), s.B())
    private fun want(color: Int, face: Int, alpha: Int) = listOf(colors.getItem(color), faces.getItem(face), alpha)

    /**
     * Sends only ACTION_DOWN, which selects the sticker under the point or clears the selection,
     * and moves nothing.
     */
    private fun touch(x: Float, y: Float) {
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
    }

    @Test
    fun addTextAndExport() {
        open()
        val (w, h) = TestVideos.probe(video)
        // sticker_view takes the video's shape, inside the player area and filling it in one direction
        val area = sv.parent as View
        // For 320x240, a view 720 wide must be 540 high; one pixel off in height gives 320, which
        // is under the allowed 560.
        assertTrue(abs(sv.width * h - sv.height * w) < w + h)
        assertEquals(1f, maxOf(sv.width / area.width.toFloat(), sv.height / area.height.toFloat()))

        addText("水印")
        // With the pickers untouched, the sticker takes their initial values.
        assertEquals(listOf(colors.checkData(), faces.checkData(), bar.progress + 55), style(sv.currentSticker as f_2))

        v(R.id.topbar_right_btn).performClick()
        // Export ends by finishing the activity; the 120-second wait leaves time for ffmpeg.
        TestVideos.waitFor(120) { act.isFinishing }
        val out = File(App.getContext().videoPath).listFiles()!!.single { it.name.startsWith("VID_") }
        assertEquals(video.substringAfterLast('.'), out.extension)
        val (ow, oh) = TestVideos.probe(out.path)
        assertEquals(w to h, ow to oh)
        // the text was drawn into the video, not copied past it
        assertFalse(TestVideos.gray(video).contentEquals(TestVideos.gray(out.path)))
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyTextNoStickerExportAndPanels() {
        open()
        val dialog = addText("")
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast())
        // s() being true means no sticker was added; the dialog stays open for another try.
        assertTrue(sv.s() && dialog.isShowing)

        v(R.id.topbar_right_btn).performClick()
        idle()
        val tip = TestVideos.dialogTexts()
        assertTrue(tip.toString(), "未添加水印，无需导出" in tip)
        assertTrue(!act.isFinishing && File(App.getContext().videoPath).list()!!.isEmpty())

        // the radio buttons switch the text and icon panels
        val panels = { listOf(R.id.cl_watermark_text, R.id.recycler_watermark).map { v(it).visibility } }
        v(R.id.rb_watermark_icon).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), panels())
        v(R.id.rb_watermark_text).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), panels())
    }

    @Test
    fun pickersStyleStickersAndFollowTheChecked() {
        open()
        // a text takes the pickers' values
        pickers(3, 2, 30)
        addText("watermark")
        val s = sv.currentSticker as f_2
        // Progress 30 plus 55 gives alpha 85.
        assertEquals(want(3, 2, 85), style(s))
        // each picker restyles the current sticker
        pickers(5, 1, 70)
        // The same sticker object s is restyled in place; 70 plus 55 gives 125.
        assertEquals(want(5, 1, 125), style(s))
        // with no sticker checked the pickers change nothing; checking it moves them to its values
        touch(1f, 1f)
        pickers(0, 3, 0)
        assertEquals(want(5, 1, 125), style(s))
        // The centre of the view lies on the sticker, which was added at the centre.
        touch(sv.width / 2f, sv.height / 2f)
        // Progress 70 is the sticker's alpha of 125 minus 55.
        assertEquals(listOf(5, 1, 70), listOf(colors.checkPosition, faces.checkPosition, bar.progress))
    }
}
