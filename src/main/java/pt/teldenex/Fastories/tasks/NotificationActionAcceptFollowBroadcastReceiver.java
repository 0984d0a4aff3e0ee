/*
 * Handles the accept button of a follow-request notification. It removes the app's notification
 * first. Then, for ACTION_ACCEPT_FOLLOW with a positive user_id extra, it starts an
 * AcceptFollowTask to approve that request.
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
 * Receiver to accept a incoming follow request
 */
public class NotificationActionAcceptFollowBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_ACCEPT_FOLLOW = "pt.teldenex.Fastories.ACTION_ACCEPT_FOLLOW";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BroadcastReceiver", "Received");
        Log.d("BroadcastReceiver", "Action:" + intent.getAction());

        NotificationManager notMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancel(R.id.fastories_notification);

        if (intent.getAction().equals(ACTION_ACCEPT_FOLLOW)){
            // A missing user_id extra reads as 0, and the check below then sends nothing.
            int user_id = intent.getIntExtra("user_id", 0);
            if (user_id > 0){
                AcceptFollowTask task = new AcceptFollowTask(context, GlobalVars.notAcceptFollowReceiver);
                task.execute(user_id);
            }
        }
    }
}
