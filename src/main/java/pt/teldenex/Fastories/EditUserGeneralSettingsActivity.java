/*
 * On start, LoadTask fetches the profile and the account details for the stored token and fills
 * the five fields. If either fetch gives null, the screen shows an error and closes. Save copies
 * the fields into an SfGuardUser, and SaveTask sends the profile part and then the account part in
 * the background. The account update returns a map of field errors, where null means success.
 * SaveTask uses both results to decide whether to close, mark a field or show an alert.
 */
package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Map;

import pt.teldenex.Fastories.classes.SfGuardUser;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Edits the profile's name, city, homepage and bio, and the account's e-mail. The server's error
 * for a field is shown on that field.
 */
public class EditUserGeneralSettingsActivity extends SherlockFragmentActivity {

	private EditText name_text, city_text, homepage_text, bio_text, email_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_general_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.change_profile));

		name_text = (EditText) findViewById(R.id.edit_general_settings_name);
		city_text = (EditText) findViewById(R.id.edit_general_settings_city);
		homepage_text = (EditText) findViewById(R.id.edit_general_settings_homepage);
		bio_text = (EditText) findViewById(R.id.edit_general_settings_bio);
		email_text = (EditText) findViewById(R.id.edit_general_settings_email);
		((Button) findViewById(R.id.edit_general_settings_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SfGuardUser us = new SfGuardUser();
				us.setName(name_text.getText().toString());
				us.setCity(city_text.getText().toString());
				us.setHomepage(homepage_text.getText().toString());
				us.setBio(bio_text.getText().toString());
				us.setEmail(email_text.getText().toString());
				new SaveTask().execute(us);
			}
		});
		new LoadTask().execute(GlobalVars.USER.getToken());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen; every item, including any other, is reported as handled.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	private class LoadTask extends AsyncTask<String, Void, SfGuardUser[]> {
		private ProgressDialog MyDialog;

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserGeneralSettingsActivity.this, null, getString(R.string.loading), true);
		}

		protected SfGuardUser[] doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			// Index 0 holds the profile (name, city, homepage, bio) and index 1 the account
			// (e-mail); both calls use the same token.
			return new SfGuardUser[] { api.getUserProfile(params[0]), api.getUserAccountDetails(params[0]) };
		}

		protected void onPostExecute(SfGuardUser[] result) {
			MyDialog.dismiss();
			if (result[0] == null || result[1] == null) {
				Toast.makeText(EditUserGeneralSettingsActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			name_text.setText(result[0].getName());
			city_text.setText(result[0].getCity());
			homepage_text.setText(result[0].getHomepage());
			bio_text.setText(result[0].getBio());
			email_text.setText(result[1].getEmail());
		}
	}

	private class SaveTask extends AsyncTask<SfGuardUser, Void, Map<String, String>> {
		private ProgressDialog MyDialog;
		private SfGuardUser us;
		private boolean profile_saved;

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserGeneralSettingsActivity.this, null, getString(R.string.saving_user_profile), true);
		}

		protected Map<String, String> doInBackground(SfGuardUser... params) {
			us = params[0];
			FastoriesApi api = new FastoriesApi();
			// Runs before the account update; its result is kept in a field because doInBackground
			// can return only the error map.
			profile_saved = api.saveUserProfile(GlobalVars.USER.getToken(), 0, 0, us.getName(), us.getCity(), us.getHomepage(), us.getBio(), null);
			return api.updateUserAccountDetails(us, GlobalVars.USER.getToken());
		}

		protected void onPostExecute(Map<String, String> errors) {
			MyDialog.dismiss();
			// A saved profile updates and stores the user's name even when the account update
			// fails, so later screens reading USER see the new name.
			if (profile_saved) {
				GlobalVars.USER.setName(us.getName());
				((GlobalVars) getApplication()).saveUserData(GlobalVars.USER);
			}
			// Only the e-mail error is shown on a field; any other key in the map is not
			// displayed.
			if (errors != null && errors.containsKey("email"))
				email_text.setError(errors.get("email"));
			if (profile_saved && errors == null) {
				Toast.makeText(EditUserGeneralSettingsActivity.this, getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
				finish();
			} else if (errors == null || errors.isEmpty()) {
				GlobalVars.createAlert(EditUserGeneralSettingsActivity.this, getString(R.string.change_profile), getString(R.string.profile_update_error));
			}
		}
	}
}
