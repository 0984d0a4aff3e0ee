/*
 * Handles the follow button of a notification. It removes the app's notification first. Then, for
 * ACTION_FOLLOW with a positive user_id extra, it starts a StartFollowTask that sends a follow
 * request for that user.
 */
package pt.teldenex.Fastories.tasks;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Receiver to start a follow request to some user
 */
public class NotificationActionStartFollowBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_FOLLOW = "pt.teldenex.Fastories.ACTION_FOLLOW";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BroadcastReceiver", "Received");
        Log.d("BroadcastReceiver", "Action:" + intent.getAction());

        NotificationManager notMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the action check, so the notification goes away even when the intent has no
        // usable user id.
        notMan.cancel(R.id.fastories_notification);

        if (intent.getAction().equals(ACTION_FOLLOW)){
            int user_id = intent.getIntExtra("user_id", 0);
            if (user_id > 0){
                StartFollowTask task = new StartFollowTask(context, GlobalVars.notStartFollowReceiver);
                task.execute(user_id);
            }
        }
    }
}
