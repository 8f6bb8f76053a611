/*
 * Builds and posts a notification with the given title and body, the default notification sound,
 * maximum priority and removal on tap.
 */
package delivery24.myapplication.Backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import delivery24.myapplication.R;

public class Notifications {

    /**
     * Used both to build the notification and to look up the notification system service.
     */
    Context mContext;

    public Notifications(Context context){
        mContext = context;
    }

    public void showNotify(String title, String body){
        Uri RingTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The body doubles as the ticker text, and the posting time is stamped with setWhen.
        Notification myNotification = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(body)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logoicon)
                .setSound(RingTone)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 1 makes each new notification replace the previous one, so only the latest
        // message stays visible.
        notificationManager.notify(1, myNotification);

    }
}
