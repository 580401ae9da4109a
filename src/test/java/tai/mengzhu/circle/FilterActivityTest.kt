/*
 * Checks FilterActivity, built from the intent that start hands to a host activity. The first
 * filter row is marked at first, and a clicked row takes the mark and sets the player's filter.
 * Export then writes one VID_ mp4 whose decoded frames differ from the input and which goes to the
 * media scanner. A file that is not a video gives the no-filter tip before a pick and a
 * render-failure dialog after one, with nothing written.
 */
package tai.mengzhu.circle

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import tai.mengzhu.circle.activty.FilterActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun open(video: String): FilterActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FilterActivity.start(host, video)
        return Robolectric.buildActivity(FilterActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun FilterActivity.row(i: Int): View {
        // Runs pending main-looper work first so the RecyclerView has laid out its rows; otherwise
        // the holder is null and the !! throws.
        shadowOf(mainLooper).idle()
        return findViewById<RecyclerView>(R.id.recycler_filter).findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The row's v_item view is visible only on the checked row.
     */
    private fun FilterActivity.marked(i: Int) = row(i).findViewById<View>(R.id.v_item).visibility == View.VISIBLE

    private fun outputs() = File(App.getContext().getVideoPath()).listFiles()!!.filter { it.name.matches(Regex("VID_.*\\.mp4")) }

    /**
     * -map 0:v with the md5 muxer hashes only the decoded frames, so container and metadata
     * differences don't count.
     */
    private fun decodedMd5(path: String) = TestVideos.run("ffmpeg", "-v", "error", "-i", path, "-map", "0:v", "-f", "md5", "-")


    @Test
    fun selectedFilterIsExported() {
        val video = TestVideos.make(tmp.root)
        TestVideos.register(video)
        val activity = open(video)
        assertTrue(activity.marked(0))

        activity.row(2).performClick()
        assertTrue(activity.marked(2))
        assertFalse(activity.marked(0))
        val player = activity.findViewById<NiceVideoFilterPlayer>(R.id.video_player)
        // Row 2 maps to the third constant of b.
        assertEquals(com.marvhong.videoeffect.o.b.values()[2], player.comproserParams.filter.type)

        activity.findViewById<View>(R.id.topbar_right_btn).performClick()
        TestVideos.waitFor { activity.isFinishing }
        val out = outputs().single()
        assertEquals("导出成功~", ShadowToast.getTextOfLatestToast())
        assertTrue(out.length() > 0)
        // A copy of the input would decode to the same frames.
        assertNotEquals(decodedMd5(video), decodedMd5(out.path))
        assertTrue(out.path in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun noFilterTipAndRenderFailure() {
        // Not a video: the player cannot read it and the composer fails on it.
        val broken = tmp.newFile("broken.mp4").apply { writeText("not a video") }.path
        val activity = open(broken)

        activity.findViewById<View>(R.id.topbar_right_btn).performClick()
        assertTrue("未使用滤镜，无需导出" in TestVideos.dialogTexts())
        assertTrue(outputs().isEmpty())

        activity.row(1).performClick()
        activity.findViewById<View>(R.id.topbar_right_btn).performClick()
        // Taken right after the click, before the failure dialog replaces it as the latest one.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue("正在导出" in TestVideos.dialogTexts())
        TestVideos.waitFor { "渲染滤镜失败，视频有误或格式不支持！" in TestVideos.dialogTexts() }
        // Failure closes the loading dialog and keeps the screen open.
        assertFalse(loading.isShowing)
        assertFalse(activity.isFinishing)
        assertTrue(outputs().isEmpty())
    }
}
