/*
 * Drives BeautifyActivity end to end on a main looper that runs on its own thread. open starts the
 * activity from the intent a host activity recorded, waits for playback and pauses it; each test
 * then works the frame, mosaic, filter, sticker, graffiti and text panels before exporting or
 * pressing back. Every view read or click goes through ui, which runs a block with runOnMainSync
 * and rethrows its failure on the test thread, and until polls such a block every 30 ms for up to
 * 120 s. Exports are judged by the activity finishing, the latest toast, the result code and the
 * mp4 files in the app's video directory, decoded with ffmpeg where pixels matter.
 */
package tai.mengzhu.circle

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.marvhong.videoeffect.stickers.*
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import tai.mengzhu.circle.activty.BeautifyActivity
import tai.mengzhu.circle.adapter.*
import tai.mengzhu.circle.view.GraffitiView
import java.io.File
import kotlin.math.abs

// The strip handler re-posts itself while the video plays: the main looper runs on its own thread
// (as in ScreenStart); views are touched only in ui { }, and nothing idles.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class BeautifyActivityTest {
    /**
     * Holds the generated videos and decoded frames, with a fresh folder for each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by open on the main thread, so every view helper below needs open to have run first.
     */
    private lateinit var a: BeautifyActivity

    /**
     * runOnMainSync blocks until the block has run, so r is set on return; runCatching keeps an
     * exception off the looper thread and getOrThrow rethrows it here, failing the test.
     */
    private fun <T> ui(f: () -> T): T {
        var r: Result<T>? = null
        InstrumentationRegistry.getInstrumentation().runOnMainSync { r = runCatching(f) }
        return r!!.getOrThrow()
    }
    private fun until(c: () -> Boolean) {
        // 120_000_000_000 ns is 120 s; past it, check throws IllegalStateException with "timed
        // out".
        val end = System.nanoTime() + 120_000_000_000
        while (!ui(c)) { check(System.nanoTime() < end) { "timed out" }; Thread.sleep(30) }
    }
    private fun <V : View> v(id: Int): V = a.findViewById(id)
    private fun click(id: Int) = ui { v<View>(id).performClick() }
    /**
     * Retries until the holder at adapter position i is laid out; performClick returns a Boolean,
     * so the non-null test only means the row existed and was clicked.
     */
    private fun row(rv: Int, i: Int) = until { v<RecyclerView>(rv).findViewHolderForAdapterPosition(i)?.itemView?.performClick() != null }
    private fun shown() = ui { TestVideos.dialogViews() }
    /**
     * Waits for the question to appear, then clicks the view whose text equals choice; first
     * throws NoSuchElementException if no such view is shown.
     */
    private fun answer(q: String, choice: String) {
        until { shown().any { it.text.toString() == q } }
        ui { shown().first { it.text.toString() == choice }.performClick() }
    }
    /**
     * Down and event times are both 0; x and y are pixels in the view's own coordinates, as
     * dispatchTouchEvent expects.
     */
    private fun touch(v: View, act: Int, x: Float, y: Float) = ui { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0)) }
    private fun bitmapBg(id: Int) = ui { (v<View>(id).background as? BitmapDrawable)?.bitmap }
    private fun outputs() = File(App.getContext().videoPath).listFiles()!!.filter { it.extension == "mp4" }
    private val player get() = v<NiceVideoFilterPlayer>(R.id.video_filter_player)

    private fun open() {
        val video = TestVideos.make(tmp.root) // 3 s, 320x240
        TestVideos.register(video)
        // The host exists only to call start, whose startActivity the shadow records, so the
        // activity under test is built from the exact intent start made.
        lateinit var host: Activity
        ui { host = Robolectric.buildActivity(Activity::class.java).setup().get() }
        BeautifyActivity.start(host, video)
        val intent = shadowOf(host).nextStartedActivity
        ui { a = Robolectric.buildActivity(BeautifyActivity::class.java, intent).setup().get() }
        until { player.isPlaying }
        click(R.id.qib_play) // paused: the strip handler stops re-posting
    }

    private fun export() {
        // Robolectric's isExternalStorageManager() throws without a shared storage dir, with one it grants.
        ShadowEnvironment.addExternalDir("ext")
        click(R.id.topbar_right_btn)
    }

    /**
     * The toast and result code are read only once the activity is finishing, since the export
     * completes off the test's call.
     */
    private fun assertExported() {
        until { a.isFinishing }
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun exportOverlaysTheChosenFrame() {
        open()
        click(R.id.qtv_frame)
        row(R.id.recycler_frame, 1)
        export()
        assertExported()
        // The frame's opaque border is drawn over the video's left edge.
        val png = File(tmp.root, "f.png").path
        TestVideos.run("ffmpeg", "-v", "error", "-i", outputs().single().path, "-frames:v", "1", png)
        // (4, 120) is 4 pixels in from the left at mid height of the 240-row video.
        val got = BitmapFactory.decodeFile(png).getPixel(4, 120)
        // The expected colour comes from the frame view's own bitmap, 2 pixels in at mid height,
        // on its left border.
        val want = bitmapBg(R.id.v_frame)!!.let { it.getPixel(2, it.height / 2) }
        // Shifts 0, 8 and 16 pick the blue, green and red bytes, and alpha is not compared; each
        // channel may differ by at most 39, so 0x203040 against 0x283848 passes with 8 on each.
        assertTrue(listOf(0, 8, 16).all { abs((got shr it and 255) - (want shr it and 255)) < 40 })
    }

    @Test
    fun cancelledFrameLeavesNothingToExportAndStripIsLabelledPerSecond() {
        open()
        // The 3 s video gets two labels, at 1 s and 2 s.
        until { v<LinearLayout>(R.id.ll_beautify_frame).childCount == 2 }
        assertEquals(listOf("00:01", "00:02"), ui { TestVideos.texts(v(R.id.ll_beautify_frame)).map { it.text.toString() } })
        click(R.id.qtv_frame)
        row(R.id.recycler_frame, 0)
        assertNotNull(bitmapBg(R.id.v_frame))
        // Cancelling drops the frame picked above, leaving no change to export.
        click(R.id.qib_frame_cancel)
        export()
        // Waits for either outcome, so an export that did happen ends the wait at once instead of
        // running into the timeout.
        until { a.isFinishing || shown().any { it.text == "未修改视频，无需导出" } }
        assertFalse(a.isFinishing)
        assertEquals(listOf<File>(), outputs())
    }

    @Test
    fun mosaicResultReplacesTheVideoAndExportCopiesIt() {
        open()
        // The video handed back below as the mosaic screen's result.
        val edited = TestVideos.make(tmp.root, 2, 160, 120)
        click(R.id.qtv_mosaic)
        // A cancelled result keeps the current video, and playback goes on.
        ui { shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        assertTrue(ui { player.isPlaying })
        click(R.id.qtv_mosaic)
        val req = shadowOf(a).nextStartedActivityForResult.intent
        // Registered before the result arrives, so the player can open it when it switches.
        TestVideos.register(edited)
        ui { shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putExtra("PATH", edited)) }
        until { player.isPlaying }
        assertEquals(edited, ui { player.comproserParams.inputPath })
        export()
        assertExported()
        // With no other edit, export writes a byte-for-byte copy of the mosaic result.
        assertArrayEquals(File(edited).readBytes(), outputs().single().readBytes())
    }

    @Test
    fun panelsApplyTheirPicksAndSettlePendingLayers() {
        open()
        click(R.id.qtv_filter)
        row(R.id.recycler_filter, 3)
        val filters = ui { v<RecyclerView>(R.id.recycler_filter).adapter as FilterAdapter }
        assertEquals(3, filters.checkPosition)
        assertEquals(filters.getItem(3).filterType, ui { player.comproserParams.filter.type })

        val sv = v<StickerView>(R.id.sticker_view)
        click(R.id.qtv_sticker)
        row(R.id.recycler_sticker, 0)
        assertFalse(ui { sv.s() })
        click(R.id.qtv_graffiti) // asks to apply the pending sticker: it goes into the mask
        answer("是否应用当前修改", "应用")
        assertTrue(ui { sv.s() } && bitmapBg(R.id.v_mask) != null)
        val g = v<GraffitiView>(R.id.graffiti_view)
        // Touches draw into paintBit, so the strokes wait until it exists.
        until { g.paintBit != null }
        touch(g, MotionEvent.ACTION_DOWN, 20f, 20f)
        // The stroke from (20, 20) to (60, 60) passes through (40, 40), the point checked below.
        touch(g, MotionEvent.ACTION_MOVE, 60f, 60f)
        click(R.id.qtv_text)
        answer("是否应用当前涂鸦", "应用")
        val mask = bitmapBg(R.id.v_mask)!!
        // Maps view point (40, 40) into the mask bitmap by the width and height ratios, so a mask
        // twice the view's size is read at (80, 80); ushr 24 takes the alpha byte, which is
        // non-zero where the stroke was baked in.
        assertNotEquals(0, mask.getPixel(40 * mask.width / g.width, 40 * mask.height / g.height) ushr 24)

        // Text: empty input only hints; a text takes the checked colour, typeface (only one) and opacity.
        val colors = ui { v<RecyclerView>(R.id.recycler_color).adapter as ColorAdapter }
        // Opens the add-text dialog, types s into its only EditText and confirms with its only
        // Button, then returns the selected sticker if it is an e_2, else null.
        fun addText(s: String): e_2? {
            click(R.id.qib_add_text)
            ui { val d = TestVideos.texts(ShadowDialog.getLatestDialog().window!!.decorView)
                d.filterIsInstance<EditText>().single().setText(s); d.filterIsInstance<Button>().single().performClick() }
            return ui { sv.currentSticker } as? e_2
        }
        assertNull(addText(""))
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast())
        // Empty input keeps the dialog open; it is dismissed so the next addText works on a new
        // dialog.
        assertTrue(ui { ShadowDialog.getLatestDialog().isShowing })
        ui { ShadowDialog.getLatestDialog().dismiss() }
        row(R.id.recycler_color, 3)
        ui { v<SeekBar>(R.id.sb_opacity).progress = 20 }
        assertEquals("95", ui { v<TextView>(R.id.tv_opacity_v).text.toString() })
        val long = addText("AAAAAAAA")!!
        assertEquals(listOf(colors.getItem(3), 95, Typeface.DEFAULT), listOf(long.B(), long.A(), long.C()))
        touch(sv, MotionEvent.ACTION_DOWN, 1f, 1f) // deselects, so the picks below leave it alone
        row(R.id.recycler_color, 5)
        ui { v<SeekBar>(R.id.sb_opacity).progress = 40 }
        touch(sv, MotionEvent.ACTION_DOWN, sv.width / 2f, sv.height / 2f) // selecting it syncs the pickers
        assertSame(long, ui { sv.currentSticker })
        // Selecting restores the text's own picks, row 3 and progress 20, over the 5 and 40 chosen
        // while it was deselected.
        assertEquals(listOf(3, 20), ui { listOf(colors.checkPosition, v<SeekBar>(R.id.sb_opacity).progress) })

        // Back slides out only the first open panel (filter), then runs the base back handling.
        ui { a.onBackPressed() }
        // The base back handling marks the activity finishing at once, before the panel's slide
        // has run.
        assertTrue(a.isFinishing)
        SystemClock.sleep(1000) // the clock is frozen: let the 200 ms slide end
        until { v<View>(R.id.cl_filter).visibility == View.GONE }
        // Only the filter panel slid out; the sticker panel stays.
        assertEquals(View.VISIBLE, ui { v<View>(R.id.cl_sticker).visibility })
    }
}
