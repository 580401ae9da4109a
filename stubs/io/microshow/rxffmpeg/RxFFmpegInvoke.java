// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), which no registry serves: runs Debian's ffmpeg binary as a process.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** A command that starts when subscribed. */
    public class Command {
        private final String[] args;

        Command(String[] args) {
            this.args = args;
        }

        /** Runs on a worker thread; s gets e(...), then b() or onError(...) on the main thread. */
        public void subscribe(final f_2 s) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                final String error = run(args, s, main);
                main.post(() -> {
                    if (s.disposed) return;
                    if (error == null) s.b();
                    else s.onError(error);
                });
            }, "ffmpeg").start();
        }
    }

    public Command runCommandRxJava(String[] args) {
        return new Command(args);
    }

    /** Runs ffmpeg on args; returns null on success, else the last stderr lines. */
    private String run(String[] args, final f_2 s, Handler main) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        ArrayDeque<String> tail = new ArrayDeque<>();
        int code;
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            s.attach(p);
            BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            long duration = -1;
            String line;
            // readLine also splits on the '\r' that ends each progress line
            while ((line = err.readLine()) != null) {
                int i = line.indexOf("time=");
                if (i >= 0) {
                    final long t = millis(line.substring(i + 5).split(" ")[0]);
                    if (t >= 0 && duration > 0) {
                        final int progress = (int) Math.min(100, t * 100 / duration);
                        main.post(() -> {
                            if (!s.disposed) s.e(progress, t);
                        });
                    }
                    continue;
                }
                if (duration < 0 && line.trim().startsWith("Duration:")) {
                    duration = millis(line.trim().substring(9).split(",")[0].trim());
                }
                tail.add(line);
                if (tail.size() > 5) tail.remove();
            }
            code = p.waitFor();
        } catch (Exception e) {
            tail.add(e.toString());
            code = -1;
        }
        return code == 0 ? null : String.join("\n", tail);
    }

    /** "hh:mm:ss.xx" to ms, or -1. */
    private static long millis(String time) {
        try {
            String[] p = time.split(":");
            return (long) ((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
