package tai.mengzhu.circle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Makes real videos with Debian's ffmpeg and reports each one's duration, size and frames to
 * Robolectric's media shadows, as a device's decoder would.
 */
object TestVideos {

    fun make(dir: File, seconds: Int = 3, width: Int = 320, height: Int = 240): String {
        val out = File(dir, "in_${System.nanoTime()}.mp4")
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=10:duration=$seconds",
            "-pix_fmt", "yuv420p", "-g", "10", out.path)
        return out.path
    }

    /** Width, height and duration in ms, as ffprobe reads them. */
    fun probe(path: String): Triple<Int, Int, Long> {
        val (w, h, d) = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", path).trim().lines()
        return Triple(w.toInt(), h.toInt(), (d.toDouble() * 1000).toLong())
    }

    fun register(path: String) {
        val (w, h, durationMs) = probe(path)
        for (key in mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to w, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to h)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key.key, key.value.toString())
        }
        // One key frame a second; like OPTION_PREVIOUS_SYNC, a request gets the frame at or before it.
        val frames = object : TreeMap<Long, Bitmap>() {
            override fun get(key: Long): Bitmap? = floorEntry(key)?.value
        }
        val dir = File(path + "_frames").apply { mkdirs() }
        run("ffmpeg", "-y", "-v", "error", "-i", path, "-vf", "fps=1,scale=160:-2", "$dir/%03d.png")
        dir.listFiles()!!.sorted().forEachIndexed { i, f -> frames[i * 1_000_000L] = BitmapFactory.decodeFile(f.path) }
        ReflectionHelpers.getStaticField<MutableMap<DataSource, Map<Long, Bitmap>>>(
            ShadowMediaMetadataRetriever::class.java, "frames")[DataSource.toDataSource(path)] = frames
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            ReflectionHelpers.setField(shadow, "videoWidth", w)
            ReflectionHelpers.setField(shadow, "videoHeight", h)
        }
    }

    /** Runs the main looper until [done] holds, while worker threads (ffmpeg) finish their part. */
    fun waitFor(seconds: Long = 60, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The TextViews under [v]. */
    fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /** The TextViews of the dialogs still showing (QMUI dialogs, tips and loading). */
    fun dialogViews() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    fun dialogTexts() = dialogViews().map { it.text.toString() }

    /** The first frame of [path] as 8-bit gray pixels. */
    fun gray(path: String): ByteArray = File.createTempFile("frame", ".gray").also {
        run("ffmpeg", "-y", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", it.path)
    }.readBytes()

    fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { out }
        return out
    }
}
