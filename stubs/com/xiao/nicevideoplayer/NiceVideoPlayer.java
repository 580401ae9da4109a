// Stand-in for NiceVideoPlayer (com.xiao.nicevideoplayer), which no registry serves: a plain player view. It reads
// the video's duration, size and first frame with MediaMetadataRetriever and keeps play/pause/seek/volume state
// on a clock; it decodes and renders nothing else.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NiceVideoPlayer extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView frame;
    private final int maxVolume;
    private int volume;
    private NoneVideoPlayerController controller;
    protected String path;
    /** 0 idle, else the last play state sent (8 is not kept). */
    private int state;
    private int videoWidth, videoHeight, generation;
    private long duration, position, startedAt;

    /** Sends 7 once the clock reaches the end. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != 3) return;
            if (getCurrentPosition() >= duration) {
                position = duration;
                tell(7);
            } else schedule();
        }
    };

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        frame = new ImageView(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setController(NoneVideoPlayerController c) {
        if (controller != null) removeView(controller);
        controller = c;
        c.b = this;
        addView(c, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Reads the video off the main thread, then sends 2 and 8 (or -1) and starts playing. */
    public void setUpStart(final String path) {
        K();
        this.path = path;
        final int g = generation;
        new Thread(() -> {
            try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
                r.setDataSource(path);
                long d = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int w = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int h = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                boolean turned = "90".equals(rotation) || "270".equals(rotation);
                Bitmap first = r.getFrameAtTime(0);
                // View.post waits for the first layout, so the controller can measure views on 8
                post(() -> prepared(g, d, turned ? h : w, turned ? w : h, first));
            } catch (Exception e) {
                post(() -> {
                    if (g == generation) tell(-1);
                });
            }
        }, "player-prepare").start();
    }

    private void prepared(int g, long d, int w, int h, Bitmap first) {
        if (g != generation) return;
        duration = d;
        videoWidth = w;
        videoHeight = h;
        frame.setImageBitmap(first);
        tell(2);
        tell(8);
        i();
    }

    private void tell(int s) {
        if (s != 8) state = s;
        if (controller != null) controller.f(s);
    }

    private void schedule() {
        handler.postDelayed(tick, Math.max(0, Math.min(500, duration - getCurrentPosition())));
    }

    public void start() {
        i();
    }

    /** Starts or resumes playing; from the end it starts again at 0. */
    public void i() {
        if (state == 0 || state == -1 || state == 3) return;
        if (position >= duration) position = 0;
        startedAt = SystemClock.uptimeMillis();
        tell(3);
        handler.removeCallbacks(tick);
        schedule();
    }

    public void pause() {
        if (state != 3) return;
        position = getCurrentPosition();
        handler.removeCallbacks(tick);
        tell(4);
    }

    /** Pause before another screen opens. */
    public void P() {
        pause();
    }

    public boolean isPlaying() {
        return state == 3;
    }

    /** Paused while buffering. */
    public boolean n() {
        return state == 6;
    }

    /** Playing while buffering. */
    public boolean a() {
        return state == 5;
    }

    /** Release: stops the clock and the controller's updates; setUpStart may follow. */
    public void K() {
        generation++;
        handler.removeCallbacks(tick);
        state = 0;
        position = 0;
        if (controller != null) controller.a();
    }

    public void O() {
        K();
    }

    public void L() {
        K();
    }

    public long getCurrentPosition() {
        if (state != 3) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long ms) {
        position = Math.max(0, Math.min(ms, duration));
        if (state == 3) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(tick);
            schedule();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(volume, maxVolume));
    }

    public int getMaxVolume() {
        return maxVolume;
    }
}
