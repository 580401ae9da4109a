// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), which no registry serves: the subscriber of one ffmpeg run.
package io.microshow.rxffmpeg;

/** Callbacks come on the main thread; a() stops the run and silences the rest. */
public abstract class f_2 {
    volatile boolean disposed;
    private Process process;

    /** Finished with exit code 0. */
    public abstract void b();

    /** progress 0..100, progressTime in ms of output written. */
    public abstract void e(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    /** Dispose: kills a running ffmpeg; no callback follows. */
    public synchronized void a() {
        disposed = true;
        if (process != null) process.destroy();
    }

    synchronized void attach(Process p) {
        process = p;
        if (disposed) p.destroy();
    }
}
