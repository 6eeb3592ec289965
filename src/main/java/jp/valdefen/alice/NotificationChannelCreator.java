/*
 * Registers a notification channel with default importance and badges on, then logs its id. Any
 * exception is printed and not rethrown.
 */
package jp.valdefen.alice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class NotificationChannelCreator {

    public static void createChannel(Context context, String id, String name, String description) {
        try {
            NotificationChannel notificationChannel = new NotificationChannel(
                    id,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setDescription(description);
            notificationChannel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Registering an id that already exists does not reset the user's settings; Android
            // only updates the channel's name and description.
            notificationManager.createNotificationChannel(notificationChannel);
            Log.d("NotificationChannelCreator", "createNotificationChannel id" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
