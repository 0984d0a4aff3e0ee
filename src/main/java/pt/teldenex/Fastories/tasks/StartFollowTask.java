/*
 * Sends a follow request in the background for the user id in params[0], using the token from
 * GlobalVars.USER. The notification follow receiver starts it, and the Boolean result is only
 * logged.
 */
package pt.teldenex.Fastories.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to start the following process of some user
 */
public class StartFollowTask extends AsyncTask<Integer, Void, Boolean>{

    private Context context;
    private NotificationActionStartFollowBroadcastReceiver receiver;

    public StartFollowTask(Context context, NotificationActionStartFollowBroadcastReceiver receiver){
        super();
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        FastoriesApi api = new FastoriesApi();
        return  api.followUser(params[0], GlobalVars.USER.getToken());
    }


    @Override
    protected void onPostExecute(Boolean res) {
        Log.d("BroadcastReceiver", "onPostExecute:" + res);
    }
}
