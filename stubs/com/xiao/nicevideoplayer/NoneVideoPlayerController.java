// Stand-in for NiceVideoPlayer (com.xiao.nicevideoplayer), which no registry serves: the base of a player's controller.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class NoneVideoPlayerController extends FrameLayout {
    /** The player this controller is attached to. */
    protected NiceVideoPlayer b;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            l();
            handler.postDelayed(this, 500);
        }
    };

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    /** Play state: -1 error, 2 prepared, 3 playing, 4 paused, 5/6 buffering, 7 completed, 8 size known. */
    public abstract void f(int playState);

    /** Progress update, called every 500 ms between k() and a(). */
    public void l() {
    }

    /** Stops the progress updates. */
    public void a() {
        handler.removeCallbacks(update);
    }

    /** Starts the progress updates. */
    public void k() {
        a();
        handler.post(update);
    }
}
