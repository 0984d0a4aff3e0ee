/*
 * SaveTask first fetches the current account details, so the update carries the stored e-mail and
 * other account fields. It then sets the two passwords on that object and sends it back.
 * onPostExecute treats a null map as success and closes with a toast; otherwise it marks fields
 * from the map's keys.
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
 * Changes the password: the old one and the new one. The account's e-mail goes along unchanged,
 * as the server expects it in every account update. The server's error for a field is shown on
 * that field.
 */
public class EditUserPasswordSettingsActivity extends SherlockFragmentActivity {

	private EditText old_password_text, new_password_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.change_password));

		old_password_text = (EditText) findViewById(R.id.edit_password_old);
		new_password_text = (EditText) findViewById(R.id.edit_password_new);
		((Button) findViewById(R.id.edit_password_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The passwords go to the task as typed, old first and new second, matching
				// params[0] and params[1].
				new SaveTask().execute(old_password_text.getText().toString(), new_password_text.getText().toString());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	private class SaveTask extends AsyncTask<String, Void, Map<String, String>> {
		private ProgressDialog MyDialog;

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserPasswordSettingsActivity.this, null, getString(R.string.saving_user_profile), true);
		}

		protected Map<String, String> doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			SfGuardUser us = api.getUserAccountDetails(GlobalVars.USER.getToken());
			if (us == null)
				return null;
			us.setOldPassword(params[0]);
			us.setNewPassword(params[1]);
			return api.updateUserAccountDetails(us, GlobalVars.USER.getToken());
		}

		protected void onPostExecute(Map<String, String> errors) {
			MyDialog.dismiss();
			if (errors == null) {
				Toast.makeText(EditUserPasswordSettingsActivity.this, getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The old password's error arrives under password. Both new-password keys map to the
			// one new-password field, and new_password wins when both are present.
			if (errors.containsKey("password"))
				old_password_text.setError(errors.get("password"));
			if (errors.containsKey("new_password"))
				new_password_text.setError(errors.get("new_password"));
			else if (errors.containsKey("new_password_repeate"))
				new_password_text.setError(errors.get("new_password_repeate"));
			// An empty map carries no field error to show, so a general alert stands in. A map
			// with only other keys shows nothing and leaves the screen open.
			if (errors.isEmpty())
				GlobalVars.createAlert(EditUserPasswordSettingsActivity.this, getString(R.string.change_password), getString(R.string.profile_update_error));
		}
	}
}
