package tai.mengzhu.circle.activty

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.f_2

/** Runs an ffmpeg command line (arguments split on whitespace) through the rxffmpeg runner. */
object CommandRunner {
    interface Callback {
        fun onSuccess()
        fun onFailure(message: String?)
    }

    /** [duration] (ms) is the video's length, for progress; no caller shows progress, so it is unused. */
    @JvmStatic
    fun execute(cmd: String, duration: Long, callback: Callback) {
        val args = cmd.trim().split(Regex("\\s+")).toTypedArray()
        RxFFmpegInvoke.getInstance().runCommandRxJava(args).subscribe(object : f_2() {
            override fun b() = callback.onSuccess()

            override fun e(progress: Int, progressTime: Long) {}

            override fun onCancel() {}

            override fun onError(message: String?) = callback.onFailure(message)
        })
    }
}
