/*
 * Builds and posts app notifications through a single shared channel. The constructor registers
 * that channel on Android O and later. The getNotification1 variants create builders tied to the
 * channel, or without a channel on older versions. notify and cancel then forward an id to a
 * lazily fetched NotificationManager, so the id passed to notify is the one cancel needs.
 */
package norravio.android.docscanner.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import norravio.android.docscanner.R;

/**
 * 通用的Notification通信
 */

public class NotificationHelper extends ContextWrapper {
    /**
     * Channels are keyed by this id, so changing it would register a separate channel instead of
     * renaming the existing one.
     */
    public static final String PRIMARY_CHANNEL = "norravio.android.docscanner.service.PRIMARY_CHANNEL";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        createChannels();
    }

    private void createChannels() {
        // NotificationChannel exists only from API 26; below that there is nothing to register,
        // and the builders use the channel-less constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationChannel notificationChannel = new NotificationChannel
                    (PRIMARY_CHANNEL, getString(R.string.noti_channel_default),
                            NotificationManager.IMPORTANCE_LOW);
            // Sets the notification light color for notifications posted to this channel.
            notificationChannel.setLightColor(ContextCompat.getColor(this, R.color.primary_light));
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // contents.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Registering an existing id again keeps the settings the user has already changed, so
            // every new helper can safely repeat this step.
            getManager().createNotificationChannel(notificationChannel);
        }
    }

    public NotificationCompat.Builder getNotification1() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL);
        } else {
            return new NotificationCompat.Builder(getApplicationContext());
        }
    }

    public NotificationCompat.Builder getNotification1(@StringRes int title, @StringRes int body) {
        // Resolves both string resources and delegates to the String overload, so the two
        // overloads produce identical builders.
        return getNotification1(getString(title),getString(body));
    }

    public NotificationCompat.Builder getNotification1(String title, String body) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        // Auto-cancel removes the notification when it is tapped, and the accent color matches the
        // channel's light color.
        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_stat_notify_sync)
                .setColor(ContextCompat.getColor(this, R.color.primary_light))
                .setAutoCancel(true);
        return builder;
    }

    public void notify(int id, NotificationCompat.Builder notification) {
        getManager().notify(id, notification.build());
    }

    public void cancel(int id) {
        getManager().cancel(id);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            // The manager is looked up through the wrapped base context on first use and cached
            // after that.
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
