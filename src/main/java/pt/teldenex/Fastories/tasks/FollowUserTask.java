/*
 * Follows another user behind a progress dialog the user cannot cancel. doInBackground sends
 * params[0] with the token given to the constructor to followUser. On success onPostExecute shows
 * a toast and starts a GetUserDetailsTask for selected_user_id so the screen reloads that user. On
 * failure it only shows an error toast.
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
 *
 * The Task to call to follow some user
 */
public class FollowUserTask extends AsyncTask<Integer, Void, Boolean>{

    private ProgressDialog MyDialog = null;
    private Activity activity;
    /**
     * Used only for the details reload after success; the follow request itself uses the id given
     * to execute.
     */
    private int selected_user_id;
    private Button follow_button;
    private String user_token;

    public FollowUserTask(Activity activity, Button follow_button, String user_token, int selected_user_id){
        super();
        this.activity = activity;
        this.follow_button = follow_button;
        this.user_token = user_token;
        this.selected_user_id = selected_user_id;
    }

    @Override
    protected void onPreExecute(){
        MyDialog = ProgressDialog.show(activity, null, activity.getString(R.string.adding_user), true);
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

            Toast.makeText(activity,activity.getString(R.string.following_user), Toast.LENGTH_SHORT).show();
            GetUserDetailsTask details_task = new GetUserDetailsTask(activity);
            // The new task opens its own loading dialog after this one has been dismissed.
            details_task.execute(selected_user_id);

        }else{

            Toast.makeText(activity, activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();

        }

    }
}
