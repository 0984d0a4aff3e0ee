/*
 * Reports a story to the server behind a progress dialog. onPreExecute opens the dialog, then
 * doInBackground calls alertStory with the user's token and the story id in params[0].
 * onPostExecute closes the dialog and shows a toast on success or an alert dialog on failure.
 * Cancelling the dialog stops the task and finishes the host activity.
 */
package pt.teldenex.Fastories.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

public class AlertStoryTask extends AsyncTask<Integer, Void, Boolean>
{

    private ProgressDialog MyDialog = null;
    private Activity activity;


    public AlertStoryTask(Activity activity)
    {
        super();
        this.activity = activity;
    }


    @Override
    protected void onPreExecute()
    {
        MyDialog = ProgressDialog.show(activity, activity.getString(R.string.alerting_story), activity.getString(R.string.wait), true);
        MyDialog.setCancelable(true);
        MyDialog.setCanceledOnTouchOutside(false);
        // Back press cancels the task with interruption, so AsyncTask skips onPostExecute and no
        // result message appears. The activity is closed at once.
        MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                AlertStoryTask.this.cancel(true);
                activity.finish();
            }
        });

    }

    @Override
    protected Boolean doInBackground(Integer... params)
    {
        FastoriesApi api = new FastoriesApi();
        return api.alertStory(
                GlobalVars.USER.getToken(),
                params[0]
        );
    }


    @Override
    protected void onPostExecute(Boolean res)
    {

        Log.i("Fastories", "AlertStoryTask: " + res);

        if (MyDialog != null)
            MyDialog.dismiss();

        if (res)
        {

            Toast.makeText(activity, activity.getString(R.string.alert_story_success), Toast.LENGTH_SHORT).show();
        } else
        {
            GlobalVars.createAlert(activity, activity.getString(R.string.alert_story), activity.getString(R.string.alert_story_fail));
        }

    }
}
