// Stand-in for the com.marvhong.videoeffect effects library, which no registry serves: the composer. It
// writes b_3 from b_1 through Debian's ffmpeg with the filter's -vf expression (stream copy for NONE).
package com.marvhong.videoeffect.m;

import com.marvhong.videoeffect.a;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    public interface b {
        void a(double progress);

        void b();

        void c(Exception e);
    }

    private final a params;
    private b listener;
    private Process process;
    private volatile boolean cancelled;

    public g_2(a params) {
        this.params = params;
    }

    public void h(b listener) {
        this.listener = listener;
    }

    /** Starts on a worker thread; the listener is called there, and not at all after f(). */
    public void i() {
        new Thread(() -> {
            String vf = params.b_2 == null ? null : params.b_2.vf;
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-nostdin", "-i", params.b_1));
            cmd.addAll(vf == null ? List.of("-c", "copy") : List.of("-vf", vf));
            cmd.add(params.b_3);
            try {
                synchronized (this) {
                    if (cancelled) return;
                    process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                }
                String out = new String(process.getInputStream().readAllBytes()).trim();
                int code = process.waitFor();
                if (cancelled) return;
                if (code == 0) listener.b();
                else listener.c(new Exception(out.substring(out.lastIndexOf('\n') + 1)));
            } catch (Exception e) {
                if (!cancelled) listener.c(e);
            }
        }).start();
    }

    public synchronized void f() {
        cancelled = true;
        if (process != null) process.destroy();
    }
}
