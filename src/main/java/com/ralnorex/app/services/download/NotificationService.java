/*
 * Shows one progress notification per download, keyed by the URL's hashCode and built from a
 * single shared NotificationCompat.Builder. The intended order is: startNotification shows an
 * ongoing indeterminate bar, publishProgress updates it, and publishEndProgress clears the bar and
 * makes it dismissable or removes it. Because the builder is shared, settings from earlier calls,
 * such as the icon and ticker, carry into later notifications, including those for other URLs.
 */
package com.ralnorex.app.services.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ralnorex.app.MainActivity;
import com.ralnorex.app.R;

public class NotificationService {

    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public NotificationService(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
    }


    public void startNotification(String url, String title, String message) {
        notificationBuilder
                .setOngoing(true)
                .setContentIntent(getIntent(context))
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle(title)
                .setTicker(message)
                .setContentText(message)
                .setProgress(100, 0, true);

        // The id is the URL's hashCode, so later calls for the same URL replace this notification
        // instead of adding another.
        notificationManager.notify(url.hashCode(), notificationBuilder.build());
    }

    public void publishProgress(String url, String title, String message, int totalCount, int progress) {
        // Shows a determinate bar of progress out of totalCount; for example, 40 of 100 fills it
        // to 40 percent.
        notificationBuilder
                .setProgress(totalCount, progress, false)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(getIntent(context));

        notificationManager.notify(url.hashCode(), notificationBuilder.build());
    }

    public void publishEndProgress(String url, String title, String message, boolean removeNotification) {
        notificationBuilder
                .setOngoing(false)
                .setContentIntent(getIntent(context))
                .setProgress(0, 0, false)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message);

        notificationManager.notify(url.hashCode(), notificationBuilder.build());

        if (removeNotification) {
            // The notification is posted and then cancelled, so when removal is requested the
            // final text does not remain in the shade.
            notificationManager.cancel(url.hashCode());
        }
    }

    public PendingIntent getIntent(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same pending intent,
        // which opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }
}
