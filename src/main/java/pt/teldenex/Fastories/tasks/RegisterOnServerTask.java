package pt.teldenex.Fastories.tasks;

import android.os.AsyncTask;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Task to register device on server to receive push notifications
 */
public class RegisterOnServerTask extends AsyncTask<String, Void, Boolean>{

    /**
     * params[0] is the device registration token. GlobalVars.USER must be set for its id, and the
     * result is ignored.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        FastoriesApi api = new FastoriesApi();
        return api.registerAndroidDevice(
                GlobalVars.USER.getId(),
                params[0]);
    }
}
