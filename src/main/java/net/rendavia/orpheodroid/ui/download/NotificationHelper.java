/*
 * Manages one ongoing status-bar notification that shows download progress. createNotification
 * must run first, because it sets the manager, notification, title and content intent that
 * progressUpdate reuses. completed cancels the notification by the same id. Tapping the
 * notification opens SiteDownloadDataActivity.
 */
package net.rendavia.orpheodroid.ui.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.rendavia.orpheodroid.R;

public class NotificationHelper {

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Context mContext;
    /**
     * The same id is used by notify and cancel, so every update replaces the one notification.
     */
    private int NOTIFICATION_ID = 1;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.stat_sys_download;        // icon
        CharSequence tickerText = mContext.getString(R.string.Downloading);              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        mNotification =new Notification(icon, tickerText, when);

        mContentTitle = mContext.getString(R.string.Downloading);  // message title
        CharSequence contentText = "0% complete";      // message text

        Intent notificationIntent = new Intent(mContext, SiteDownloadDataActivity.class);
        // Request code 0 and no flags.
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);

        // This plain assignment replaces any other flags. An ongoing notification cannot be
        // dismissed by the user, so completed has to remove it.
        mNotification.flags=Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void progressUpdate(int percentageComplete) {
        // A value of 42 shows "42% complete"; the value is not clamped.
        CharSequence contentText = percentageComplete+"% complete";
        mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
