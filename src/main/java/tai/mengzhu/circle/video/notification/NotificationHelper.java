/*
 * Lazily creates one NotificationHelper through the holder class. The first getInstance call runs
 * the constructor, which registers the other and system channels on API 26 and up. Callers then
 * get a NotificationCompat.Builder prefilled with the app title, the current time and the launcher
 * icons; nothing here sets content or posts it.
 */
package tai.mengzhu.circle.video.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.litepal.R;

import tai.mengzhu.circle.App;

public class NotificationHelper {

    private static class SingletonHolder {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }

    private NotificationHelper() {
        createChannels();
    }

    public static NotificationHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 创建通知通道，适用于 Android 8.0 及更高版本。
     */
    private void createChannels() {
        // Channel classes exist only from API 26, so older versions skip registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // 其他消息通知
        createChannel("other", "其他消息", NotificationManager.IMPORTANCE_MIN, false);

        // 系统通知
        createChannel("system", "系统通知", NotificationManager.IMPORTANCE_HIGH, true);
    }

    /**
     * 创建通知通道。
     *
     * @param channelId  通道 ID
     * @param channelName  通道名称
     * @param importance  通道的重要性级别
     * @param isShowBadge  是否显示角标
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String channelId, String channelName, int importance, boolean isShowBadge) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setShowBadge(isShowBadge);

        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager skips registration silently, so no exception surfaces
        // here.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 构建通知。
     *
     * @param channelId  通道 ID
     * @return 构建好的通知构造器
     */
    public NotificationCompat.Builder buildNotification(String channelId) {
        Context context = App.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // app_name is read from org.litepal's R, while both icons come from the app package's
        // mipmap.
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(com.sazyii.jahjhi.nni.R.mipmap.ic_launcher);
        // The large icon is decoded into a new Bitmap on every call.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.sazyii.jahjhi.nni.R.mipmap.ic_launcher));
        return builder;
    }

    /**
     * 构建系统通知。
     *
     * @return 构建好的系统通知构造器
     */
    public NotificationCompat.Builder buildSystemNotification() {
        // Uses the system channel, which is registered with high importance and with the badge
        // shown.
        return buildNotification("system");
    }
}
