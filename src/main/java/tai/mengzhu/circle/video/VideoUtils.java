/*
 * File helpers that return false on failure instead of throwing.
 */
package tai.mengzhu.circle.video;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class VideoUtils {
    private VideoUtils() {
    }

    /**
     * Copies src to dest, replacing dest. Returns false when the copy fails.
     */
    public static boolean copyFile(String src, String dest) {
        try {
            // REPLACE_EXISTING overwrites an existing dest; a missing src or an unwritable dest
            // raises IOException, so the method returns false.
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // False when the file does not exist or cannot be deleted; a non-empty directory is not
        // removed.
        return new File(path).delete();
    }
}
