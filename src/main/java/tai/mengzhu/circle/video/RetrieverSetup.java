package tai.mengzhu.circle.video;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import j.c0.g_2;
import j.q;
import j.x.c.a;
import j.x.c.l_2;
import j.x.d.k_2;

import java.util.HashMap;

import tai.mengzhu.circle.App;

/**
 * Task passed to j.t.a.b by withRetriever. It opens the source, then hands the retriever to
 * onReady.
 */
final class RetrieverSetup extends k_2 implements a<q> {
    final l_2 $onReady;
    final String $videoPath;

    RetrieverSetup(String videoPath, l_2 onReady) {
        super(0);
        this.$videoPath = videoPath;
        this.$onReady = onReady;
    }

    public final void prepareRetriever() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Remote URLs are opened directly, anything else is parsed as a Uri.
        if (g_2.y(this.$videoPath, "http:", false, 2, null) || g_2.y(this.$videoPath, "https:", false, 2, null)) {
            String str = this.$videoPath;
            // Remote sources are opened with an empty request-header map.
            retriever.setDataSource(str, new HashMap());
        } else {
            retriever.setDataSource(App.c(), Uri.parse(this.$videoPath));
        }
        l_2 onReady = this.$onReady;
        // If setDataSource throws, onReady is never reached, so sampleFrames never calls onDone.
        onReady.invoke(retriever);
    }

    @Override
    public q invoke() {
        prepareRetriever();
        return q.a;
    }
}
