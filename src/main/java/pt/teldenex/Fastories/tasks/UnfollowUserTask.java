/*
 * Runs the remove-user flow behind the removing_user dialog. doInBackground sends params[0] and
 * the constructor's token to the API's followUser call. On success onPostExecute shows the
 * unfollowing toast and starts GetUserDetailsTask for selected_user_id to reload that user. On
 * failure it shows an error toast.
 */
package pt.teldenex.Fastories.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.utils.FastoriesApi;

/**
 * Task called to stop following some user
 */
public class UnfollowUserTask extends AsyncTask<Integer, Void, Boolean>{

    private ProgressDialog MyDialog = null;
    private Activity activity;
    private int selected_user_id;
    private Button follow_button;
    private String user_token;

    public UnfollowUserTask(Activity activity, Button follow_button, String user_token, int selected_user_id){
        super();
        this.activity = activity;
        this.follow_button = follow_button;
        this.user_token = user_token;
        this.selected_user_id = selected_user_id;

    }

    @Override
    protected void onPreExecute(){
        MyDialog = ProgressDialog.show(activity, null, activity.getString(R.string.removing_user), true);
        // Not cancelable, so the dialog stays until onPostExecute dismisses it.
        MyDialog.setCancelable(false);

    }

    @Override
    protected Boolean doInBackground(Integer... params)
    {
        FastoriesApi api = new FastoriesApi();
        return api.followUser(
                params[0],
                user_token
        );
    }


    @Override
    protected void onPostExecute(Boolean res) {

        if (MyDialog != null) MyDialog.dismiss();


        if (res){

            Toast.makeText(activity, activity.getString(R.string.unfollowing_user), Toast.LENGTH_SHORT).show();
            // This task opens its own loading dialog, which appears after the one above is
            // dismissed.
            GetUserDetailsTask task = new GetUserDetailsTask(activity);
            task.execute(selected_user_id);
        }else{

            Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();

        }

    }
}
