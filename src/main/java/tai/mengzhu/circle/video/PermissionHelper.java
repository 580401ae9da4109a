package tai.mengzhu.circle.video;

import android.app.Activity;
import android.content.pm.PackageManager;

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
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        // A random key, so a result restored from an earlier process never lands on this request.
        AtomicReference<ActivityResultLauncher<String>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_" + UUID.randomUUID(),
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    launcher.get().unregister();
                    if (granted) callback.onGranted();
                }));
        launcher.get().launch(permission);
    }
}
