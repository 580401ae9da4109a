/*
 * Checks helper code without an activity. It covers the "other" and "system" notification channels
 * and the system notification builder, and FrameExtractor's sampling and per-second stepping over
 * an ffmpeg-made video whose frames Robolectric's ShadowMediaMetadataRetriever serves. It also
 * checks the fixed filter, frame, sticker and icon lists against resource names and the clip path.
 */
package tai.mengzhu.circle

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import com.sazyii.jahjhi.nni.R
import com.marvhong.videoeffect.o.b
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import tai.mengzhu.circle.entity.FilterModel
import tai.mengzhu.circle.entity.FrameModel
import tai.mengzhu.circle.entity.IconModel
import tai.mengzhu.circle.video.FrameExtractor
import tai.mengzhu.circle.video.notification.NotificationHelper
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so App.getContext is read when each test runs.
     */
    private val app get() = App.getContext()

    @Test
    fun notificationChannelsAndSystemBuilder() {
        val helper = NotificationHelper.getInstance()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("other").importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("system").importance)
        // The built notification must carry the "system" channel and the app name as its title.
        val n = helper.buildSystemNotification().build()
        assertEquals("system", n.channelId)
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun frameExtractorSamplesAndSteps() {
        // 3.5 s, one key frame a second (registered at 0, 1, 2, 3 s).
        val path = File(tmp.root, "v.mp4").path
        // testsrc at 10 fps with -g 10 gives a key frame every 10 frames, that is once a second,
        // in a 160x120 clip of 3.5 s.
        TestVideos.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3.5",
            "-pix_fmt", "yuv420p", "-g", "10", path)
        TestVideos.register(path)
        // The shadow's private static map of registered frames, keyed by time in microseconds,
        // taken for this file's data source.
        val frames = ReflectionHelpers.getStaticField<Map<DataSource, Map<Long, Bitmap>>>(
            ShadowMediaMetadataRetriever::class.java, "frames")[DataSource.toDataSource(path)]!!
        // The shadow hands out copies: name each frame by the registered second it matches.
        fun sec(f: Any) = if (f is Bitmap) (0..3).single { frames[it * 1_000_000L]!!.sameAs(f) } else f

        // sampleFrames(3): 875, 1750, 2625 ms -> the frames at or before them, then onDone.
        fun sample(p: String, n: Int): List<Any> {
            // Synchronized because the list is filled by the callbacks and polled by waitFor on
            // the test thread.
            val got = Collections.synchronizedList(mutableListOf<Any>())
            FrameExtractor.sampleFrames(p, n, object : FrameExtractor.FrameCallback {
                override fun onFrame(frame: Bitmap) { got += frame }
                override fun onDone() { got += "done" }
            })
            TestVideos.waitFor { "done" in got }
            return got
        }
        // The times are multiples of 3500 / 4 = 875 ms, and they map to the key frames at 0, 1 and
        // 2 s.
        assertEquals(listOf(0, 1, 2, "done"), sample(path, 3).map(::sec))
        // No duration metadata: onDone alone.
        assertEquals(listOf<Any>("done"), sample(File(tmp.root, "none.mp4").path, 3))

        // forEachFrame: one frame a second from 1 s, none at the 3.5 s end.
        val each = Collections.synchronizedList(mutableListOf<Bitmap>())
        FrameExtractor.INSTANCE.forEachFrame(path) { each += it }
        TestVideos.waitFor { each.size >= 3 }
        // Gives a late fourth frame time to arrive, so the exact list check below would see it.
        Thread.sleep(500)
        assertEquals(listOf(1, 2, 3), each.map(::sec))
    }

    @Test
    fun modelLists() {
        val res = app.resources
        fun id(name: String, type: String) = res.getIdentifier(name, type, app.packageName)

        val filters = FilterModel.loadFilter()
        // One model per constant of b, in declaration order.
        assertEquals(b.values().toList(), filters.map { it.filterType })
        filters.forEach {
            // Title and icon names both come from "filter_" plus the constant's lower-cased name.
            val key = "filter_" + it.filterType.name.lowercase()
            assertEquals(app.getString(id(key, "string")), it.title)
            assertEquals(id(key, "mipmap"), it.icon)
        }

        val frame = FrameModel.loadFrame()
        assertEquals(20, frame.size)
        frame.forEachIndexed { i, f ->
            assertNotEquals(f.icon, f.iconBig)
            // Resource names are numbered from 01, so index 0 is frame_x01 and frame_d01.
            assertEquals("frame_x%02d".format(i + 1), res.getResourceEntryName(f.icon))
            assertEquals("frame_d%02d".format(i + 1), res.getResourceEntryName(f.iconBig))
        }
        val stickers = FrameModel.loadSticker()
        assertEquals(44, stickers.size)
        // All 44 icons are distinct, and each big icon is the same as its small one.
        assertEquals(44, stickers.map { it.icon }.toSet().size)
        stickers.forEach { assertEquals(it.icon, it.iconBig) }

        val groups = listOf(IconModel.getgx(), IconModel.getjd(), IconModel.getrg(), IconModel.getxr())
        // Four groups, 33 icons in all.
        assertEquals(listOf(8, 8, 8, 9), groups.map { it.size })
        groups.flatten().forEach {
            assertEquals(app.getClipPath(), File(it.path).parent)
            // Only the file name of loadPath must match, not its directory.
            assertEquals(File(it.path).name, File(it.loadPath).name)
        }
    }
}
