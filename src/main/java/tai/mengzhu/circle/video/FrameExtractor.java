/*
 * Pulls still frames out of a video on a background thread. Both public entry points go through
 * withRetriever, which hands a RetrieverSetup to a new thread. That task opens the source and
 * passes the ready retriever to a callback that samples frames and releases it. Callbacks
 * therefore fire on that worker thread, not on the caller's.
 */
package tai.mengzhu.circle.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FrameExtractor {
    /**
     * Shared instance created in the static block; sampleFrames uses it to reach the private
     * withRetriever.
     */
    public static final FrameExtractor INSTANCE;

    /**
     * Receives each sampled frame, then {@link #onDone()} once sampling has finished.
     */
    public interface FrameCallback {
        void onFrame(Bitmap frame);
        void onDone();
    }

    static {
        FrameExtractor frameExtractor = new FrameExtractor();
        INSTANCE = frameExtractor;
    }

    private FrameExtractor() {
    }

    /**
     * Samples {@code frameCount} evenly spaced frames across the duration of {@code videoPath}
     * and passes each one to {@code callback}.
     */
    public static final void sampleFrames(String videoPath, int frameCount, FrameCallback callback) {
        INSTANCE.withRetriever(videoPath, retriever -> {
            String durationStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
            );
            if (durationStr != null) {
                long durationMs = Long.parseLong(durationStr);
                // Dividing by frameCount + 1 keeps samples off both ends. For example, 10000 ms
                // with frameCount 4 gives an interval of 2000 and times 2000, 4000, 6000 and 8000
                // ms; frameCount 0 samples nothing.
                long interval = durationMs / (frameCount + 1);
                for (int i = 1; i <= frameCount; i++) {
                    long timeMs = i * interval;
                    if (timeMs >= durationMs) break;
                    Bitmap frame = retriever.getFrameAtTime(
                            timeMs * 1000,
                            MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                    );
                    if (frame != null) callback.onFrame(frame);
                }
            }
            try { retriever.release(); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
            // onDone follows release and is reached even when no duration was read or every frame
            // came back null.
            callback.onDone();
            return Unit.INSTANCE;
        });
    }

    private final void withRetriever(String videoPath, Function1<? super MediaMetadataRetriever, Unit> onReady) {
        // Prepares the retriever on a background thread.
        kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new RetrieverSetup(videoPath, onReady));
    }

    public final void forEachFrame(String videoPath, Function1<? super Bitmap, Unit> block) {
        withRetriever(videoPath, new BlockFrameCallback(block));
    }
}
