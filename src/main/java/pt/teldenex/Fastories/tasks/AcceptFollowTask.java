/*
 * Approves a follow request in the background. The first Integer passed to execute is the
 * requesting user's id, sent with the token from GlobalVars.USER. The Boolean result is only
 * logged.
 */
package pt.teldenex.Fastories.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to accept a follow request of some user
 */
public class AcceptFollowTask extends AsyncTask<Integer, Void, Boolean>{

    private Context context;
    private NotificationActionAcceptFollowBroadcastReceiver receiver;

    public AcceptFollowTask(Context context, NotificationActionAcceptFollowBroadcastReceiver receiver){
        super();
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        FastoriesApi api = new FastoriesApi();
        // Only params[0] is read; GlobalVars.USER must be set or this throws on the worker thread.
        return  api.approveFollowRequest(params[0], GlobalVars.USER.getToken());
    }


    @Override
    protected void onPostExecute(Boolean res) {
        Log.d("BroadcastReceiver", "onPostExecute:" + res);
    }
}
