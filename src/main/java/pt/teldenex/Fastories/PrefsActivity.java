/*
 * Settings screen built from the prefs XML. It shows the app version, clears recent search
 * suggestions after a yes/no prompt, invites Facebook friends, and registers or unregisters push
 * messages from the alerts checkbox. For invites, a Facebook session is obtained in onCreate; a
 * click shows the request dialog when the session is open, or first makes it active and opens it
 * for reading. The status callback reacts to an open session by registering the user with the
 * server using the access token and then showing the dialog. onActivityResult passes the login
 * result back to the active session, and RegisterUserFacebookTask stores a user that returns
 * without an error.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

public class PrefsActivity extends SherlockPreferenceActivity {

	private Session fb_session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.prefs);
		// With false, defaults are written only the first time, so existing user choices are not
		// overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

		Preference version = getPreferenceManager().findPreference(
				"version");
		Preference about = getPreferenceManager().findPreference(
				"sobre");
		Preference clean_history = getPreferenceManager()
				.findPreference("clean_history");
		Preference invite_friends_from_facebook = getPreferenceManager()
				.findPreference("invite_friends_from_facebook");
		CheckBoxPreference alerts_enabled = (CheckBoxPreference) getPreferenceManager()
				.findPreference("alertas_ligado");

		// The summary shows the package's versionName; if the package lookup fails the summary is
		// left unset.
		try {
			version.setSummary(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}

		// Returning true marks the click as handled; no other action is taken.
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				return true;
			}
		});

		clean_history.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						PrefsActivity.this);
				builder.setMessage(getString(R.string.clear_history));
				// The dialog can't be dismissed with the back key, so it closes only through yes
				// or no.
				builder.setCancelable(false);
				builder.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The authority must match the one under which the suggestion
								// provider is declared, or the history being cleared is not the
								// one search writes to.
								SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
										PrefsActivity.this,
										"pt.teldenex.Fastories.MySuggestionProvider",
										1);
								suggestions.clearHistory();

								Toast.makeText(getApplicationContext(),
										getString(R.string.history_deleted),
										Toast.LENGTH_SHORT).show();
							}
						});
				builder.setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				// False lets the default preference click handling continue.
				return false;
			}
		});

		// Facebook
		fb_session = initFacebookSession(PrefsActivity.this);

		invite_friends_from_facebook
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						if (fb_session.isOpened())
							sendInvitations();
						else {
							// Made active before opening so onActivityResult can route the login
							// result to it.
							Session.setActiveSession(fb_session);
							// A session that is neither open nor closed is opened with the email
							// permission; otherwise openForRead is called with only the callback.
							if (!fb_session.isOpened()
									&& !fb_session.isClosed()) {
								fb_session.openForRead(new Session.OpenRequest(
										PrefsActivity.this)
										.setPermissions(
												Arrays.asList("email"))
										.setCallback(FacebookSession));
							} else {

								fb_session
										.openForRead(new Session.OpenRequest(
												PrefsActivity.this)
												.setCallback(FacebookSession));

							}
						}
						return false;
					}
				});

		alerts_enabled
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// By the time this listener runs the checkbox has already toggled, so
						// isChecked gives the new state.
						boolean registado = ((CheckBoxPreference) preference)
								.isChecked();

						if (registado)
							GCMRegistrar.register(PrefsActivity.this, "YOUR_GCM_SENDER_ID");
						else
							GCMRegistrar.unregister(PrefsActivity.this);

						return false;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The active session is set by initFacebookSession or by the invite click before a login
		// starts; a process started again for the result has none, and the result is dropped.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	/**
	 * Called on each session state change; any call that sees an open session starts a
	 * registration and shows the invite dialog.
	 */
	private Session.StatusCallback FacebookSession = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			Log.d("Fastories", "SesstionState: " + state.name());
			if (session.isOpened()) {
				RegisterUserFacebookTask registerUserTask = new RegisterUserFacebookTask();
				// Registration runs in the background while the invite dialog appears at the same
				// time, without waiting for the result.
				registerUserTask.execute(session.getAccessToken());
				sendInvitations();
			}
		}
	};

	private void sendInvitations() {

		Bundle params = new Bundle();
		params.putString("message", getString(R.string.facebook_invite_message));
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(PrefsActivity.this, fb_session, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {

						// A cancel from the dialog gets its own toast; any other error is reported
						// as a network error.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.request_cancelled),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.network_error),
										Toast.LENGTH_SHORT).show();
							}
						} else {

							// A completion without a "request" value means nothing was sent, so it
							// is reported as cancelled.
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.request_send),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.request_cancelled),
										Toast.LENGTH_SHORT).show();
							}
						}

					}

				}).build();

		requestsDialog.show();
	}

	/**
	 * Does not make a newly created session active; the invite click does that before opening it.
	 */
	private static Session initFacebookSession(Context context) {
		Session session = Session.getActiveSession();
		if (session == null) {
			if (session == null) {
				session = new Session(context);
			}
		}
		return session;
	}

	// Action Bar Clicks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}

	/**
	 * Sends the Facebook access token to the server and gets back the matching app user.
	 */
	public class RegisterUserFacebookTask extends AsyncTask<String, Void, User> {

		@Override
		protected User doInBackground(String... tokens) {
			FastoriesApi myApi = new FastoriesApi();
			return myApi.registerFacebookUser(tokens[0]);
		}

		// Once completed, store the registered user
		@Override
		protected void onPostExecute(User result) {

			// Only a non-null result without an error replaces the global user and is saved; a
			// failure leaves the current user unchanged and shows nothing.
			if (result != null && !result.hasError()) {
				GlobalVars.USER = result;
				((GlobalVars) getApplication()).saveUserData(result);
			}
		}
	}
}
