/*
 * Collects a notification's settings in public fields and setters. build then copies them onto a
 * platform Notification.Builder, which takes the channel from Android 8 on. Icon and sound come
 * from the notification field. The style is whichever of the two setStyle overloads ran last.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Collects a notification's parts and builds it with the platform's Notification.Builder. The
 * icon, sound and audio attributes are set on {@link #notification} directly.
 */
public class NotificationBuilder {
    /** The longest title or text kept. */
    private static final int MAX_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /**
     * build reads only its icon, sound and audioAttributes and returns a different Notification.
     */
    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public boolean silent;
    public int priority;
    public PendingIntent contentIntent;
    private boolean autoCancel;
    private Object style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Text longer than 5120 chars is cut to its first 5120: a 6000-char text gives 5120. Null and
     * shorter text come back unchanged.
     */
    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }

    public void setStyle(BigTextStyle style) {
        this.style = style;
    }

    public void setStyle(BigPictureStyle style) {
        this.style = style;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // The channel constructor exists only from Android 8. Earlier versions use the constructor
        // without a channel, and priority matters there rather than the channel's importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // notification.icon must be set to a valid resource before build: the platform rejects a
        // notification posted with no valid small icon.
        builder.setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel);
        if (silent) {
            // A silent notification alerts with no sound or vibration, even on a loud channel.
            builder.setSound(null).setVibrate(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the channel's sound takes precedence over setSound. Members of a
                // group whose alert behaviour is SUMMARY don't sound or vibrate on their own, and
                // that is what mutes these notifications.
                builder.setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        } else {
            // Before Android 8, a null sound plays nothing; from Android 8 the channel's sound is
            // used instead.
            builder.setSound(notification.sound, notification.audioAttributes);
        }
        if (style instanceof BigTextStyle) {
            builder.setStyle(new Notification.BigTextStyle().bigText(((BigTextStyle) style).bigText));
        } else if (style instanceof BigPictureStyle) {
            // picture must be set, or a NullPointerException is thrown here.
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(((BigPictureStyle) style).picture.getBitmap()));
        }
        return builder.build();
    }
}
