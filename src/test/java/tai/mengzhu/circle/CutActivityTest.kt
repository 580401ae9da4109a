/*
 * Checks trimming in CutActivity on a 6 s generated video opened with the "Video" extra. Once the
 * player knows the duration, drag moves the cut view's handles with synthetic touches, and the
 * time labels follow. Exporting a 1–3 s range must write one VID_ mp4 about 2 s long, show a toast
 * and pass the file to the media scanner. An untouched range, a deleted source and an unreadable
 * file each end in a dialog, with nothing written.
 */
package tai.mengzhu.circle

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tai.mengzhu.circle.activty.CutActivity
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CutActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun open(video: String): CutActivity = Robolectric.buildActivity(CutActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CutActivity::class.java).putExtra("Video", video)).setup().get()

    private fun CutActivity.player() = findViewById<NiceVideoFilterPlayer>(R.id.video_player)

    private fun CutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CutActivity.export() = findViewById<View>(R.id.topbar_right_btn).performClick()

    /** Drags the handle nearest [fromMs] to [toMs] of a [durationMs] video. */
    private fun CutActivity.drag(fromMs: Int, toMs: Int, durationMs: Int) {
        val view = findViewById<View>(R.id.cut_video_view)
        val handle = 12 * resources.displayMetrics.density
        // Maps a time to an x on the track between the two 12 dp handles; with width 540 px and
        // density 1.5 (18 px handles), 3000 ms of 6000 lands at 18 + 504 * 0.5 + 0.01 = 270.01.
        fun x(ms: Int) = handle + (view.width - 2 * handle) * ms / durationMs + 0.01f
        // All three events share one down and event time.
        val t = SystemClock.uptimeMillis()
        for ((action, ms) in listOf(MotionEvent.ACTION_DOWN to fromMs, MotionEvent.ACTION_MOVE to toMs, MotionEvent.ACTION_UP to toMs)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x(ms), view.height / 2f, 0))
        }
    }

    private fun outputs() = File(App.getContext().getVideoPath()).listFiles()!!.filter { it.name.startsWith("VID_") }


    private fun video(): String = TestVideos.make(tmp.root, seconds = 6).also { TestVideos.register(it) }

    @Test
    fun chosenRangeIsCut() {
        val activity = open(video())
        TestVideos.waitFor { activity.player().duration > 0 }
        val duration = activity.player().duration.toInt()
        // The end handle goes to 3 s, then the start handle to 1 s.
        activity.drag(duration, 3000, duration)
        activity.drag(0, 1000, duration)
        assertEquals("00:01", activity.text(R.id.tv_time1))
        assertEquals("00:03", activity.text(R.id.tv_time2))

        activity.export()
        TestVideos.waitFor { activity.isFinishing }
        val out = outputs().single()
        assertTrue(out.name.endsWith(".mp4"))
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast())
        // -ss 1.0 -t 2.0: two seconds, from the second second on.
        val length = TestVideos.probe(out.path).third
        // Allows 300 ms either way around the 2000 ms the cut asks for.
        assertTrue("length $length", abs(length - 2000) <= 300)
        assertTrue(out.path in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun tipsAndFfmpegFailure() {
        val path = video()
        val activity = open(path)
        TestVideos.waitFor { activity.player().duration > 0 }
        activity.export()
        assertTrue("未裁剪，无需导出" in TestVideos.dialogTexts())

        // The player knows the video, but ffmpeg cannot read it any more.
        activity.drag(6000, 4000, 6000)
        File(path).delete()
        activity.export()
        val loading = ShadowDialog.getLatestDialog()
        // Waits for the next dialog to replace the loading one, then expects ffmpeg's missing-file
        // message in it.
        TestVideos.waitFor { ShadowDialog.getLatestDialog() !== loading }
        assertFalse(loading.isShowing)
        assertTrue(TestVideos.dialogTexts().any { "No such file" in it })
        assertFalse(activity.isFinishing)

        // A video the player cannot read leaves no range.
        val unreadable = open(tmp.newFile("x.mp4").path)
        // Polls the player's private state field until it becomes -1.
        TestVideos.waitFor { ReflectionHelpers.getField<Int>(unreadable.player(), "state") == -1 }
        unreadable.export()
        assertTrue("视频加载失败" in TestVideos.dialogTexts())
        assertTrue(outputs().isEmpty())
    }
}
