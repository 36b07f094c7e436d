/*
 * Turns each incoming push message into a high-priority notification that opens X5_Activity. A
 * message is dropped when a merchant is stored in the app preferences and the message's "merchant"
 * value differs, or when it has neither title nor body. Title, body and image come from the
 * notification payload if present, else from alternative data keys. An image URL is downloaded
 * synchronously and shown as a big picture if it decodes, and a trackingUuid gives the message a
 * delivery report plus its own notification id and pending intent.
 */
package prod.apptest.com.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import prod.app_jilievof2.com.R;
import prod.apptest.com.activity.X5_Activity;

import unnamed.BigPictureStyle;
import unnamed.BigTextStyle;
import unnamed.NotificationBuilder;
import unnamed.StringUtils;
import unnamed.TrackingReporter;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Returns the first argument StringUtils counts as non-empty, or null when none is; ("",
     * "Sale") gives "Sale".
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public final void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        String preferenceName = this.getString(R.string.app_preference);
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // An empty stored merchant, the default when none was saved, lets every message through.
        String merchant = prefs.getString("JS_merchant", "");

        // getData() holds the String entries of the message, leaving out keys that start with
        // "google." or "gcm." and the keys "from", "message_type" and "collapse_key".
        Map<String, String> data = new HashMap<>(remoteMessage.getData());

        if (StringUtils.isNotEmpty(merchant)) {
            // A message lacking a "merchant" key also fails this comparison when a merchant is
            // stored.
            if (!merchant.equals(data.get("merchant"))) {
                return;
            }
        }

        String trackingUuid = data.get("trackingUuid");
        if (StringUtils.isNotEmpty(trackingUuid)) {
            // Delivery is reported before the empty-content check below, so a message dropped
            // there still counts as delivered.
            TrackingReporter.report(trackingUuid, "DELIVERED");
        }

        String messageTitle;
        String messageBody;
        Uri messageImage;
        // Once a notification payload exists its fields are used even if empty; the data keys are
        // read only when it is absent.
        if (remoteMessage.getNotification() != null) {
            messageTitle = remoteMessage.getNotification().getTitle();
            messageBody = remoteMessage.getNotification().getBody();
            messageImage = remoteMessage.getNotification().getImageUrl();
        } else {
            messageTitle = firstNonEmpty(data.get("title"), data.get("messageTitle"));
            messageBody = firstNonEmpty(data.get("body"), data.get("message"), data.get("content"));
            String imageUrlString = firstNonEmpty(data.get("image"), data.get("imageUrl"));
            if (StringUtils.isNotEmpty(imageUrlString)) {
                messageImage = Uri.parse(imageUrlString);
            } else {
                messageImage = null;
            }
        }

        // Only a message with both title and body empty is dropped; either one alone is enough to
        // post.
        if (StringUtils.isEmpty(messageTitle)) {
            if (StringUtils.isEmpty(messageBody)) {
                return;
            }
        }

        // Only the exact string "1" mutes; the notification is still posted, just silently.
        boolean isMute = "1".equals(data.get("mute"));
        String channelString = this.getString(R.string.default_notification_channel_id);
        Intent intent = new Intent(this, X5_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (StringUtils.isNotEmpty(trackingUuid)) {
            intent.putExtra("trackingUuid", trackingUuid);
        }

        // The request code here and the notification id below both use trackingUuid's hash, so
        // each tracked message keeps its own pending intent and extras. All untracked messages
        // share 0, and each replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, StringUtils.isEmpty(trackingUuid) ? 0 : trackingUuid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = null;

        // Fetched on the calling thread with 5-second connect and read timeouts; any failure, or a
        // stream BitmapFactory cannot decode, leaves largeIcon null and the notification goes out
        // without a picture.
        try {
            if (messageImage != null) {
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) ((new URL(messageImage.toString())).openConnection());
                    connection.setDoInput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    try (InputStream img = connection.getInputStream()) {
                        largeIcon = BitmapFactory.decodeStream(img);
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        } catch (Exception ignored) {
            largeIcon = null;
        }

        NotificationBuilder notificationBuilder = new NotificationBuilder(this, channelString);
        notificationBuilder.color = this.getResources().getColor(R.color.colorbar, null);
        Notification notification = notificationBuilder.notification;
        notification.icon = R.drawable.ic_notification;
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(messageTitle);
        notificationBuilder.contentText = NotificationBuilder.limitLength(messageBody);
        BigTextStyle bigTextStyle = new BigTextStyle();
        bigTextStyle.bigText = NotificationBuilder.limitLength(messageBody);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notification.sound = defaultSoundUri;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.audioAttributes = (new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        notificationBuilder.silent = isMute;
        // PRIORITY_HIGH matters on releases before O; from O on the channel's importance governs.
        notificationBuilder.priority = Notification.PRIORITY_HIGH;
        notificationBuilder.contentIntent = pendingIntent;
        // The picture style is applied only when a bitmap was decoded; otherwise the big-text
        // style set above stays.
        if (largeIcon != null) {
            BigPictureStyle bigPictureStyle = new BigPictureStyle();
            IconCompat icon = IconCompat.createWithBitmap(largeIcon);
            bigPictureStyle.picture = icon;
            notificationBuilder.setStyle(bigPictureStyle);
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Created on every message from O on; recreating a channel whose id already exists
                // leaves its importance unchanged, so IMPORTANCE_HIGH applies only the first time.
                NotificationChannel channel = new NotificationChannel(channelString, "Push Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(!StringUtils.isEmpty(trackingUuid) ? trackingUuid.hashCode() : 0, notificationBuilder.build());
        }
    }
}
