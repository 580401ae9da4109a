package tai.mengzhu.circle.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class PermissionHelper {

    public interface Callback {
        void onGranted();
    }

    private PermissionHelper() {
    }

    /**
     * Calls onGranted at once when the permission is held; otherwise requests it and calls
     * onGranted once the user grants it. The activity must be a ComponentActivity.
     */
    public static void request(Activity activity, Callback callback, String permission) {
        // All-files access is no runtime permission: it is granted in the system settings from
        // Android 11 on, and does not exist before.
        boolean allFiles = "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission);
        if (allFiles ? Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
                : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        // A random key, so a result restored from an earlier process never lands on this request.
        String key = "permission_" + UUID.randomUUID();
        AtomicReference<ActivityResultLauncher<?>> launcher = new AtomicReference<>();
        if (allFiles) {
            ActivityResultLauncher<Intent> settings = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    key, new ActivityResultContracts.StartActivityForResult(), result -> {
                        launcher.get().unregister();
                        if (Environment.isExternalStorageManager()) callback.onGranted();
                    });
            launcher.set(settings);
            settings.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        ActivityResultLauncher<String> runtime = ((ComponentActivity) activity).getActivityResultRegistry().register(
                key, new ActivityResultContracts.RequestPermission(), granted -> {
                    launcher.get().unregister();
                    if (granted) callback.onGranted();
                });
        launcher.set(runtime);
        runtime.launch(permission);
    }
}
