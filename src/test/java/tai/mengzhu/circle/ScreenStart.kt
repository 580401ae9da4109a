package tai.mengzhu.circle

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import androidx.test.platform.app.InstrumentationRegistry
import tai.mengzhu.circle.activty.BeautifyActivity
import tai.mengzhu.circle.activty.BeautifyMosaicActivity
import tai.mengzhu.circle.activty.CutActivity
import tai.mengzhu.circle.activty.FilterActivity
import tai.mengzhu.circle.activty.GraffitiActivity
import tai.mengzhu.circle.activty.WatermarkActivity
import java.io.File

/**
 * The start command (see README): opens one screen in Robolectric on a video file, with the intent
 * that the screen's own helper builds, and writes a PNG of it.
 * mvn -q test -Dtest=ScreenStart -Dscreen=Cut -Dvideo=/path/to/in.mp4 [-Dpng=/path/to/out.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The main looper runs on its own thread, as on a device: BeautifyActivity's strip handler re-posts
// itself without pause while the video plays.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ScreenStart {
    @Test
    fun start() {
        val screen = System.getProperty("screen") ?: error("-Dscreen=Beautify|BeautifyMosaic|Cut|Filter|Graffiti|Watermark")
        val video = File(System.getProperty("video") ?: error("-Dvideo=<mp4 file>")).absolutePath
        val png = File(System.getProperty("png") ?: "target/$screen.png").absoluteFile
        TestVideos.register(video)
        val app = RuntimeEnvironment.getApplication()
        // The screens are opened from another activity of the app.
        val main = InstrumentationRegistry.getInstrumentation()
        lateinit var host: Activity
        main.runOnMainSync { host = Robolectric.buildActivity(Activity::class.java).setup().get() }
        when (screen) {
            "Beautify" -> BeautifyActivity.start(host, video)
            "Filter" -> FilterActivity.start(host, video)
            "Watermark" -> WatermarkActivity.start(host, video)
            "Graffiti" -> GraffitiActivity.start2(host, video)
        }
        val intent: Intent = when (screen) {
            "BeautifyMosaic" -> BeautifyMosaicActivity.createIntent(app, video)
            "Cut" -> Intent(app, CutActivity::class.java).putExtra("Video", video)
            else -> shadowOf(host).nextStartedActivity ?: error("unknown screen $screen")
        }
        lateinit var activity: Activity
        @Suppress("UNCHECKED_CAST")
        main.runOnMainSync { activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get() }
        // Let worker threads hand their frames to the screen.
        Thread.sleep(3000)
        lateinit var bitmap: Bitmap
        main.runOnMainSync {
            val root = activity.window.decorView
            bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
        }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen PNG: $png")
    }
}
