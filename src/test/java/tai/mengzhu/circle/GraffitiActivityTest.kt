/*
 * Checks GraffitiActivity on a 2 s generated video. open starts it through start2 from a host
 * activity, then hands a prepared MediaPlayer to the prepared listener held by the VideoView's
 * shadow and idles the main looper. Strokes drawn in the graffiti view, whose size follows the
 * video's aspect ratio, must be scaled onto the frames of the saved video_*.mp4. The other test
 * covers the empty-save tip, the play/pause icon, the pen and eraser widths that share one seek
 * bar, and the colour rows.
 */
package tai.mengzhu.circle

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.sazyii.jahjhi.nni.R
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
import tai.mengzhu.circle.activty.GraffitiActivity
import tai.mengzhu.circle.adapter.ColorAdapter
import tai.mengzhu.circle.view.GraffitiView
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class GraffitiActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set by open and read by the tests to probe and decode the input.
     */
    private lateinit var video: String

    private fun open(): GraffitiActivity {
        video = TestVideos.make(tmp.root, 2)
        TestVideos.register(video)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GraffitiActivity.start2(host, video)
        val a = Robolectric.buildActivity(GraffitiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The VideoView's player reports the video prepared, as on a device.
        val player = MediaPlayer().apply { setDataSource(video); prepare() }
        // Calls the listener the activity registered on the VideoView, and the idle below runs
        // what it posted.
        shadowOf(a.findViewById<VideoView>(R.id.video_view)).onPreparedListener.onPrepared(player)
        shadowOf(getMainLooper()).idle()
        return a
    }

    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        // 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP; x and y are fractions of the
        // view's size, so 0.1 on a 720 px wide view is 72 px.
        for ((action, x, y) in listOf(Triple(0, x0, y0), Triple(2, x1, y1), Triple(1, x1, y1)))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * v.width, y * v.height, 0))
        // Runs the work the touch handlers posted before the test reads any state.
        shadowOf(getMainLooper()).idle()
    }


    /**
     * The resource id the drawable was created from, used to tell the icons apart.
     */
    private fun icon(b: ImageView) = shadowOf(b.drawable).createdFromResId

    private fun outputs() = File(App.getContext().getVideoPath()).listFiles()!!.filter { it.name.matches(Regex("video_.*\\.mp4")) }

    @Test
    fun drawsAStrokeAndOverlaysItOntoTheVideo() {
        val a = open()
        val g = a.findViewById<GraffitiView>(R.id.graffiti_view)
        val area = g.parent as View
        val (vw, vh) = TestVideos.probe(video)
        assertTrue(g.width == area.width || g.height == area.height)
        assertEquals(vw.toFloat() / vh, g.width.toFloat() / g.height, 0.01f)
        // One horizontal stroke at half height, from 10% to 90% of the width.
        drag(g, 0.1f, 0.5f, 0.9f, 0.5f)
        a.findViewById<View>(R.id.topbar_right_btn).performClick()
        TestVideos.waitFor { a.isFinishing }
        val out = outputs().single()
        // The drawing is scaled to the video: the stroke crosses the middle row only.
        val before = TestVideos.gray(video)
        val after = TestVideos.gray(out.path)
        // Mean unsigned gray difference along row y over the middle 60% of columns, which lie
        // inside the stroke's 10%–90% span.
        fun diff(y: Int) = (vw / 5 until vw * 4 / 5).map { abs((before[y * vw + it].toInt() and 255) - (after[y * vw + it].toInt() and 255)) }.average()
        // Row vh/2 must change by more than 40 on average, and row vh/5 below by less than 8.
        assertTrue(diff(vh / 2) > 40)
        assertTrue(diff(vh / 5) < 8)
    }

    @Test
    fun controlsPlaybackPenEraserColourAndEmptySave() {
        val a = open()
        val g = a.findViewById<GraffitiView>(R.id.graffiti_view)
        val vv = a.findViewById<VideoView>(R.id.video_view)
        val play = a.findViewById<ImageView>(R.id.ib_play)
        val rubber = a.findViewById<ImageView>(R.id.ib_graffiti_rubber)
        val bar = a.findViewById<SeekBar>(R.id.seek_bar_graffiti)
        val label = a.findViewById<TextView>(R.id.tv_graffiti_size)

        a.findViewById<View>(R.id.topbar_right_btn).performClick()
        shadowOf(getMainLooper()).idle()
        // Nothing has been drawn yet, so a tip dialog comes up instead of a save.
        assertTrue("未添加涂鸦，无需保存" in TestVideos.dialogTexts())
        assertFalse(a.isFinishing)
        assertTrue(outputs().isEmpty())

        // Playback started once the video was reported prepared.
        assertTrue(vv.isPlaying)
        play.performClick()
        assertFalse(vv.isPlaying)
        assertEquals(R.mipmap.ic_play, icon(play))
        play.performClick()
        assertTrue(vv.isPlaying)
        assertEquals(R.mipmap.ic_pause, icon(play))

        // Pen width: the label follows the bar, the width is applied when the drag ends.
        drag(bar, 0.5f, 0.5f, 0.8f, 0.5f)
        // The label shows progress plus 5, so progress 0 means width 5.
        assertEquals("粗细：${bar.progress + 5}", label.text.toString())
        val pen = g.graffitiWidth
        assertEquals(bar.progress + 5f, pen)
        rubber.performClick()
        assertTrue(g.isEraserMode())
        assertEquals(R.mipmap.ic_graffiti_rubber_select, icon(rubber))
        // Eraser mode moves the bar to the eraser width, less 5.
        assertEquals(g.eraserWidth.toInt() - 5, bar.progress)
        drag(bar, 0.5f, 0.5f, 0.2f, 0.5f)
        assertEquals(bar.progress + 5f, g.eraserWidth)
        // The pen width chosen before is kept apart from the eraser width.
        assertEquals(pen, g.graffitiWidth)
        rubber.performClick()
        assertFalse(g.isEraserMode())
        assertEquals(R.mipmap.ic_graffiti_rubber, icon(rubber))
        // Back in pen mode, the bar returns to the pen width.
        assertEquals(pen.toInt() - 5, bar.progress)

        // A colour row sets the pen colour of the next stroke.
        val rows = a.findViewById<RecyclerView>(R.id.recycler_graffiti)
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // Down, move and up at one point draw a dot at the view's centre.
        drag(g, 0.5f, 0.5f, 0.5f, 0.5f)
        assertEquals((rows.adapter as ColorAdapter).getItem(3), g.paintBit.getPixel(g.width / 2, g.height / 2))
    }
}
