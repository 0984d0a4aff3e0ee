/*
 * Logs the user out behind a dialog that cannot be cancelled, calling the server with the current
 * token. On success onPostExecute clears GlobalVars.USER and deletes stored user data through the
 * application object. It then opens the login screen and finishes the current activity. On failure
 * it shows only a toast and the session stays.
 */
package pt.teldenex.Fastories.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import pt.teldenex.Fastories.LoginActivity;
import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to proceed with logout
 */
public class PerformLogoutTask extends AsyncTask<Void, Void, Boolean>{

    private ProgressDialog MyDialog = null;
    private Activity activity;

    public PerformLogoutTask(Activity activity){
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        MyDialog = ProgressDialog.show(activity, null, activity.getString(R.string.logging_out), true);
        MyDialog.setCancelable(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        FastoriesApi api = new FastoriesApi();
        return  api.logoutUser(
                GlobalVars.USER.getToken()
        );
    }


    @Override
    protected void onPostExecute(Boolean res) {

        if (MyDialog != null) MyDialog.dismiss();

        Log.i("Fastories", "Logout user: "+res);

        if (res){
            // Cleared before data deletion and navigation, so code reading GlobalVars.USER
            // afterwards sees no logged-in user.
            GlobalVars.USER = null;
            Toast.makeText(activity, activity.getString(R.string.logout_success), Toast.LENGTH_SHORT).show();


            // The cast requires the app's Application class to be GlobalVars, or it throws
            // ClassCastException.
            GlobalVars glob = (GlobalVars)activity.getApplication();
            glob.deleteUserData();

            activity.startActivity(createLoginUserIntent());
            activity.finish();

        }else{
            Toast.makeText(activity, activity.getString(R.string.logout_fail), Toast.LENGTH_SHORT).show();
        }

    }

    public Intent createLoginUserIntent()
    {// Create the Intent that opens the login screen
        Intent it = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TOP starts login and removes activities above an existing
        // login instance; finish() then closes the caller.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }
}
