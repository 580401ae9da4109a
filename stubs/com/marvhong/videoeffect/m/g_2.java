// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the composer. It
// writes b_3 from inputPath through the ffmpeg runner with the filter's -vf expression (stream copy
// for NONE).
package com.marvhong.videoeffect.m;

import com.marvhong.videoeffect.a;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.f_2;

public class g_2 {
    public interface b {
        void a(double progress);

        void b();

        void c(Exception e);
    }

    private final a params;
    private b listener;
    private f_2 run;

    public g_2(a params) {
        this.params = params;
    }

    public void h(b listener) {
        this.listener = listener;
    }

    /** Starts ffmpeg off the main thread; the listener is called on the main thread, and not at all after f(). */
    public void i() {
        String vf = params.filter == null ? null : params.filter.vf;
        RxFFmpegCommandList cmd = new RxFFmpegCommandList().append("-i").append(params.inputPath);
        if (vf == null) cmd.append("-c").append("copy");
        // RGB-only filters would otherwise give a 4:4:4 stream that phones do not play.
        else cmd.append("-vf").append(vf).append("-pix_fmt").append("yuv420p");
        run = new f_2() {
            @Override
            public void b() {
                listener.b();
            }

            @Override
            public void e(int progress, long progressTime) {
                listener.a(progress);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(String message) {
                listener.c(new Exception(message));
            }
        };
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.append(params.b_3).build()).subscribe(run);
    }

    public void f() {
        if (run != null) run.a();
    }
}
