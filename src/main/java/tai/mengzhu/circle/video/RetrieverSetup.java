package tai.mengzhu.circle.video;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

import tai.mengzhu.circle.App;

/**
 * Task that withRetriever runs on a new thread. It opens the source, then hands the retriever to
 * onReady.
 */
final class RetrieverSetup extends Lambda<Unit> implements Function0<Unit> {
    final Function1 $onReady;
    final String $videoPath;

    RetrieverSetup(String videoPath, Function1 onReady) {
        super(0);
        this.$videoPath = videoPath;
        this.$onReady = onReady;
    }

    public final void prepareRetriever() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Remote URLs are opened directly, anything else is parsed as a Uri.
        try {
            if (this.$videoPath.startsWith("http:") || this.$videoPath.startsWith("https:")) {
                // Remote sources are opened with an empty request-header map.
                retriever.setDataSource(this.$videoPath, new HashMap());
            } else {
                retriever.setDataSource(App.getContext(), Uri.parse(this.$videoPath));
            }
        } catch (RuntimeException e) {
            // A source that can't be opened never reaches onReady, so its retriever is released here.
            try { retriever.release(); } catch (java.io.IOException r) { e.addSuppressed(r); }
            throw e;
        }
        Function1 onReady = this.$onReady;
        // If setDataSource throws, onReady is never reached, so sampleFrames never calls onDone.
        onReady.invoke(retriever);
    }

    @Override
    public Unit invoke() {
        prepareRetriever();
        return Unit.INSTANCE;
    }
}
