/*
 * Asks the server to drop the device registration given in params[0], for the user id in
 * GlobalVars.USER. With no onPostExecute, the Boolean result is never used.
 */
package pt.teldenex.Fastories.tasks;

import android.os.AsyncTask;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to remove some registered device from server
 */
public class UnregisterOnServerTask extends AsyncTask<String, Void, Boolean>{

    @Override
    protected Boolean doInBackground(String... params) {
        FastoriesApi api = new FastoriesApi();
        return api.unregisterAndroidDevice(
                GlobalVars.USER.getId(),
                params[0]);
    }
}
