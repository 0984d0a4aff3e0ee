/*
 * Loads a user's profile from the server for the host screen. A cancelable dialog is shown while
 * doInBackground fetches details for ids[0] with the logged-in user's token. onPostExecute passes
 * a non-null User to UserDetailsActivity.setUserDetails or calls exit() when the result is null. A
 * host that is any other Activity type gets only the dialog.
 */
package pt.teldenex.Fastories.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.UserDetailsActivity;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to obtain user's details
 */
public class GetUserDetailsTask extends AsyncTask<Integer, Void, User>{

    private ProgressDialog MyDialog = null;
    private Activity activity;

    public GetUserDetailsTask(Activity activity){
        super();
        this.activity = activity;

    }

    @Override
    protected void onPreExecute(){
        MyDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true);
        MyDialog.setCancelable(true);
        MyDialog.setCanceledOnTouchOutside(false);
        // Cancelling only exits a UserDetailsActivity host; the task is not cancelled, so
        // onPostExecute still runs later and may call setUserDetails or exit on that activity.
        MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof UserDetailsActivity)
                    ((UserDetailsActivity)activity).exit();
            }
        });

    }

    @Override
    protected User doInBackground(Integer... ids)
    {

        FastoriesApi api = new FastoriesApi();
        return api.getUserDetails(
                ids[0],
                GlobalVars.USER.getToken()
        );
    }


    @Override
    protected void onPostExecute(User us) {

        if (MyDialog != null) MyDialog.dismiss();

        if (us != null){
        if (activity instanceof UserDetailsActivity)
            ((UserDetailsActivity)activity).setUserDetails(us);
        }else{
            if (activity instanceof UserDetailsActivity)
                ((UserDetailsActivity)activity).exit();
        }

    }
}
