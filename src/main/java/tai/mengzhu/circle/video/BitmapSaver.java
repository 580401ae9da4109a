package tai.mengzhu.circle.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver {
    private BitmapSaver() {
    }

    /**
     * Writes the bitmap as a PNG with a unique name into dir. Returns its path, or null when
     * writing fails.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String dir) {
        File file = new File(dir, FileNames.generateName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws a, then b over it, each scaled to w x h, onto a new bitmap of that size.
     */
    public static Bitmap mergeBitmap(Bitmap a, Bitmap b, int w, int h) {
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect dst = new Rect(0, 0, w, h);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(a, null, dst, paint);
        canvas.drawBitmap(b, null, dst, paint);
        return result;
    }
}
