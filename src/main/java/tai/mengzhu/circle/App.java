package tai.mengzhu.circle;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getContext() {
        return instance;
    }

    /**
     * Directory of the bundled clips, which IconModel prefixes to each file name.
     */
    public String getClipPath() {
        return new File(getFilesDir(), "zy").getAbsolutePath();
    }

    public String getVideoPath() {
        return dir(getExternalFilesDir(Environment.DIRECTORY_MOVIES), new File(getFilesDir(), Environment.DIRECTORY_MOVIES));
    }

    public String getImagePath() {
        return dir(getExternalFilesDir(Environment.DIRECTORY_PICTURES), new File(getFilesDir(), Environment.DIRECTORY_PICTURES));
    }

    public String getCachePath() {
        return dir(getExternalCacheDir(), getCacheDir());
    }

    /**
     * The external directory is null when shared storage is unavailable; internal storage is used then.
     */
    private static String dir(File external, File fallback) {
        File dir = external != null ? external : fallback;
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
