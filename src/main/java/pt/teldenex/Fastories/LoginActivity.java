/*
 * Each way in runs a UserTask subclass in the background behind a progress dialog. Its
 * onPostExecute then calls loggedIn on a usable user, or failed otherwise. loggedIn stores the
 * user through GlobalVars, opens StoryListActivity and closes this screen. The Facebook path first
 * gets an open Facebook session with the email permission, then hands its access token to the
 * server.
 */
package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Login screen: log in with username and password, register a new account, or log in with
 * Facebook. A logged-in user is saved and the story list opens.
 */
public class LoginActivity extends SherlockFragmentActivity {

	private EditText name_text;
	private EditText username_text;
	private EditText password_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.app_name));

		name_text = (EditText) findViewById(R.id.activity_login_name);
		username_text = (EditText) findViewById(R.id.activity_login_username);
		password_text = (EditText) findViewById(R.id.activity_login_password);

		((Button) findViewById(R.id.activity_login_login_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoginTask().execute(username_text.getText().toString(), password_text.getText().toString());
			}
		});

		((Button) findViewById(R.id.activity_login_register_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration needs the name too; the username and password are reused for the
				// login that follows.
				new RegisterTask().execute(name_text.getText().toString(), username_text.getText().toString(),
						password_text.getText().toString());
			}
		});

		((Button) findViewById(R.id.activity_login_facebook_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// A closed session can't be reopened, so a new one replaces it and becomes the
				// active session.
				if (session == null || session.isClosed()) {
					session = new Session(LoginActivity.this);
					Session.setActiveSession(session);
				}
				// An open session logs in straight away. Otherwise openForRead starts Facebook's
				// login flow, and FacebookSession runs as the session's state changes.
				if (session.isOpened())
					new FacebookLoginTask().execute(session.getAccessToken());
				else
					session.openForRead(new Session.OpenRequest(LoginActivity.this)
							.setPermissions(Arrays.asList("email")).setCallback(FacebookSession));
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of Facebook's login screen to the active session, which needs it to
		// finish opening and fire FacebookSession.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private Session.StatusCallback FacebookSession = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Callbacks for other states, such as a failed or cancelled open, do nothing, so the
			// user stays here with no message.
			if (session.isOpened())
				new FacebookLoginTask().execute(session.getAccessToken());
		}
	};

	private void loggedIn(User us) {
		((GlobalVars) getApplication()).saveUserData(us);
		Intent it = new Intent(this, StoryListActivity.class);
		// CLEAR_TOP closes any activities above an existing story list in the task instead of
		// stacking a second one.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	private abstract class UserTask extends AsyncTask<String, Void, User> {
		private ProgressDialog MyDialog;

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.wait), true);
		}

		@Override
		protected void onPostExecute(User result) {
			MyDialog.dismiss();
			// Success needs a user, no error flag and a non-empty token; a user without a token
			// counts as a failure.
			if (result != null && !result.hasError() && !TextUtils.isEmpty(result.getToken()))
				loggedIn(result);
			else
				failed(result);
		}

		/**
		 * Default alert for password and Facebook login; RegisterTask replaces it with the
		 * registration message.
		 */
		protected void failed(User result) {
			GlobalVars.createAlert(LoginActivity.this, getString(R.string.login), getString(R.string.login_error));
		}
	}

	private class LoginTask extends UserTask {
		@Override
		protected User doInBackground(String... params) {
			return new FastoriesApi(LoginActivity.this).loginUser(params[0], params[1]);
		}
	}

	private class FacebookLoginTask extends UserTask {
		@Override
		protected User doInBackground(String... params) {
			return new FastoriesApi(LoginActivity.this).registerFacebookUser(params[0]);
		}
	}

	/**
	 * The server gives no token on registration, so a login with the same name and password
	 * follows.
	 */
	private class RegisterTask extends UserTask {
		@Override
		protected User doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi(LoginActivity.this);
			// A null from registration stops here, so the register alert shows and no login is
			// attempted.
			if (api.registerUser(params[0], params[1], params[2]) == null)
				return null;
			return api.loginUser(params[1], params[2]);
		}

		@Override
		protected void failed(User result) {
			GlobalVars.createAlert(LoginActivity.this, getString(R.string.register), getString(R.string.register_error));
		}
	}
}
