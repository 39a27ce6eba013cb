/*
 * Runs as a started service that, when created, posts an ongoing notification which brings the
 * user back into the app. onCreate stores the notification and activity managers in static fields,
 * takes a snapshot of up to ten recent tasks and clears StartService.menuContext before building
 * the notification. Binding returns no binder.
 */
package com.obdefen.ephone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class AsipService extends Service {

    public static NotificationManager mNM;
    public static ActivityManager am;
    /**
     * Filled once in onCreate and not refreshed after that.
     */
    public static List<ActivityManager.RecentTaskInfo> tasks;
    /**
     * -1 means no task is chosen, and the notification then opens WizardActivity.
     */
    public static int taskid = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class AsipBinder extends Binder {

        AsipService getService() {
            return AsipService.this;
        }
    }

    @Override
    public void onCreate() {

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        tasks = am.getRecentTasks(10, 0);
        StartService.menuContext = false;
        showNotification();
    }

    private void showNotification() { 
        CharSequence text = getText(R.string.notice1);
        Notification notification =
                new Notification(R.drawable.icon1, text, System.currentTimeMillis());
        // The ongoing flag keeps the notification in place when the user clears notifications;
        // AccountsList cancels it by the same id.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT);
        Intent newintent = new Intent();
        if (taskid != -1) {
            Log.v("asipservice", taskid + "");
            // Starts from the most recent task's intent; the loop replaces it with the intent of
            // the task whose id equals taskid, and if several match, the last one wins.
            newintent = tasks.get(0).baseIntent;
            for(int i=0;i<tasks.size();i++){
                Log.v("asipservice", "+++"+tasks.get(i).id);
                Log.v("asipservice", "+++"+tasks.get(i).baseIntent);
                if(tasks.get(i).id==taskid)
                {
                    newintent=tasks.get(i).baseIntent;
                    Log.v("asipservice", "+++"+newintent);
                }
            }

        } else
            newintent = new Intent(this, WizardActivity.class);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newintent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getText(R.string.notice2), "obdefen", contentIntent);

        mNM.notify(331079241, notification);
    }
}
