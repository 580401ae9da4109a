/*
 * Adapts a caller's per-frame block into the retriever callback that FrameExtractor.forEachFrame
 * passes to withRetriever. invoke walks the opened video in one-second steps, feeds each non-null
 * Bitmap to the block, and then releases the retriever.
 */
package tai.mengzhu.circle.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BlockFrameCallback extends Lambda<Unit> implements Function1<MediaMetadataRetriever, Unit> {
    final Function1 $block;

    BlockFrameCallback(Function1 block) {
        super(1);
        this.$block = block;
    }

    // Hands one frame per second of video to the block, starting at one second.
    public final void emitFrames(MediaMetadataRetriever retriever) {
        String durationStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
        );
        if (durationStr != null) {
            long durationMs = Long.parseLong(durationStr);
            long timeMs = 1000;
            for (int i = 1; ; i++) {
                // For example, a 3500 ms video gives t = 1000, 2000 and 3000 and stops at 4000; a
                // video of 1000 ms or less yields no frames.
                long t = i * timeMs;
                if (t >= durationMs) break;
                // getFrameAtTime takes microseconds, hence t * 1000.
                Bitmap frame = retriever.getFrameAtTime(
                        t * 1000,
                        MediaMetadataRetriever.OPTION_PREVIOUS_SYNC
                );
                if (frame != null) this.$block.invoke(frame);
            }
        }
        // Release runs even when no duration could be read.
        try { retriever.release(); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    @Override
    public Unit invoke(MediaMetadataRetriever mediaMetadataRetriever) {
        emitFrames(mediaMetadataRetriever);
        return Unit.INSTANCE;
    }
}
