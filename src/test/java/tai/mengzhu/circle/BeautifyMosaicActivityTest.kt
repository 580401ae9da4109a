/*
 * Checks the mosaic screen on a generated 2 s video. Before each test an external directory and
 * the manage_external_storage app op are granted, and openOnVideo builds the activity from
 * createIntent, waits until the player knows the video's width and idles the main looper.
 * Confirming must hand back a same-size mp4 in the cache path whose boxed centre is blurred and
 * whose top rows are kept. A missing path closes the screen, and an ffmpeg failure leaves it open
 * with an error dialog.
 */
package tai.mengzhu.circle

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import com.edmodo.cropper.cropwindow.edge.Edge
import com.sazyii.jahjhi.nni.R
import com.xiao.nicevideoplayer.NiceVideoPlayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import tai.mengzhu.circle.activty.BeautifyMosaicActivity
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class BeautifyMosaicActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) = Robolectric.buildActivity(BeautifyMosaicActivity::class.java, intent).setup().get()

    /** All-files access held, as granted in the system settings (Robolectric has no external dir by itself). */
    @Before
    fun grantAllFiles() {
        // A new folder for each test becomes the shared storage directory.
        ShadowEnvironment.addExternalDir(tmp.newFolder().path)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    /** Opens on a new video and waits until the player reports its size (state 8). */
    private fun openOnVideo(): Pair<BeautifyMosaicActivity, String> {
        val video = TestVideos.make(tmp.root, 2)
        TestVideos.register(video)
        val a = open(BeautifyMosaicActivity.createIntent(app, video))
        TestVideos.waitFor { a.findViewById<NiceVideoPlayer>(R.id.video_player).videoWidth > 0 }
        // Runs the main-looper work queued while waiting, such as the layout that sizes the crop
        // view and the tip dialog.
        shadowOf(getMainLooper()).idle()
        return a to video
    }

    @Test
    fun blursTheBoxedAreaAndHandsTheFileBack() {
        val (a, video) = openOnVideo()
        assertTrue("拖动框到需要加马赛克的区域，确定即可！" in TestVideos.dialogTexts())
        val crop = a.findViewById<View>(R.id.crop_view)
        val area = crop.parent as View
        val (vw, vh) = TestVideos.probe(video)
        // The crop view fills the area's width or its height, whichever the video's aspect ratio
        // limits.
        assertTrue(crop.width == area.width || crop.height == area.height)
        // Aspect ratios must match within 0.01; a 4:3 video and a 720x540 crop view both give
        // 1.333.
        assertEquals(vw.toFloat() / vh, crop.width.toFloat() / crop.height, 0.01f)

        a.findViewById<View>(R.id.btn_confirm).performClick()
        TestVideos.waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The PATH extra must be present, or the !! fails the test.
        val out = File(shadowOf(a).resultIntent.getStringExtra("PATH")!!)
        assertEquals(File(App.getContext().getCachePath()), out.parentFile)
        assertTrue(out.name.endsWith(".mp4"))
        assertEquals(vw to vh, TestVideos.probe(out.path).let { it.first to it.second })
        // The cropper's box (inset from the edges) is blurred, the rows above it are kept.
        val before = TestVideos.gray(video)
        val after = TestVideos.gray(out.path)
        // Mean absolute difference over rows y0 until y1 and columns x0 until x1, reading each
        // byte as 0..255 in a row-major array vw wide.
        fun diff(y0: Int, y1: Int, x0: Int, x1: Int) =
            (y0 until y1).flatMap { y -> (x0 until x1).map { abs((before[y * vw + it].toInt() and 255) - (after[y * vw + it].toInt() and 255)) } }.average()
        // The middle ninth of the frame must change by more than 10 on average, and the top
        // twentieth of rows by less than 3.
        assertTrue(diff(vh / 3, vh * 2 / 3, vw / 3, vw * 2 / 3) > 10)
        assertTrue(diff(0, vh / 20, 0, vw) < 3)
    }

    @Test
    fun closesWithoutPathAndStaysWhenFfmpegFails() {
        // Without a video extra the screen finishes at once.
        assertTrue(open(Intent(app, BeautifyMosaicActivity::class.java)).isFinishing)

        val (a, _) = openOnVideo()
        // A box dragged onto the left edge: delogo rejects an area that touches the frame's border.
        Edge.LEFT.coordinate = 0f
        a.findViewById<View>(R.id.btn_confirm).performClick()
        TestVideos.waitFor { "导出失败，可能视频被处理过或格式支持" in TestVideos.dialogTexts() }
        assertFalse(a.isFinishing)
        // No path was handed back, so the result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
