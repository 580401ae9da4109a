package tai.mengzhu.circle.video;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileNames {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private FileNames() {
    }

    /**
     * A timestamp plus a counter, so two calls in the same millisecond still differ, e.g.
     * 20240131_235959_123_7.
     */
    public static String generateName() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return time + "_" + COUNTER.getAndIncrement();
    }

    /**
     * The extension of the path's file name, after its last '.', so an output keeps the input's
     * container format; "mp4" where the name has none.
     */
    public static String extensionOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "mp4" : name.substring(dot + 1);
    }
}
