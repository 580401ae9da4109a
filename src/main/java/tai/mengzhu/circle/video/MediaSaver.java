package tai.mengzhu.circle.video;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.Locale;

public final class MediaSaver {
    private MediaSaver() {
    }

    /**
     * Makes the saved file known to the media store, so it shows up in the gallery.
     */
    public static void saveVideo(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Formats milliseconds as mm:ss, e.g. 61000 gives "01:01".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
