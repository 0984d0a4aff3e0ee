package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

public class EditUserPrivacySettingsActivity extends SherlockPreferenceActivity {
	private IsUserProfilePrivateTask task;
	private SaveUserProfilePrivateTask saveTask;
	private CheckBoxPreference is_private_checkbox;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.privacy));
		task = new IsUserProfilePrivateTask();
		// The task starts before the preferences are added, but its onPostExecute runs on the main
		// thread only after onCreate returns, by which time is_private_checkbox has been assigned.
		task.execute(GlobalVars.USER.getToken());
		addPreferencesFromResource(R.xml.privacy_settings);

		is_private_checkbox = (CheckBoxPreference) findPreference("private_profile");
		is_private_checkbox.setOnPreferenceClickListener(PrivateProfileOptionChanged);
	}

	private OnPreferenceClickListener PrivateProfileOptionChanged = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The checkbox has already toggled itself when this listener runs, so isChecked gives
			// the newly requested state.
			boolean is_checked = ((CheckBoxPreference) preference).isChecked();
			saveTask = new SaveUserProfilePrivateTask(is_checked);
			saveTask.execute(GlobalVars.USER.getToken());
			// Returning false lets the normal preference click handling go on.
			return false;
		}
	};

	private void exit() {
		Toast.makeText(EditUserPrivacySettingsActivity.this,
				getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private class IsUserProfilePrivateTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog MyDialog;

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserPrivacySettingsActivity.this, null,
					getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					exit();
				}
			});
		}

		protected Boolean doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			return api.isUserProfilePrivate(params[0]);
		}

		protected void onPostExecute(Boolean res) {
			if (MyDialog != null)
				MyDialog.dismiss();

			// The box is set from the server's answer.
			is_private_checkbox.setChecked(res);
		}

	}

	private class SaveUserProfilePrivateTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog MyDialog;
		private boolean is_private = false;

		public SaveUserProfilePrivateTask(boolean is_private) {
			this.is_private = is_private;
		}

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(EditUserPrivacySettingsActivity.this, null,
					getString(R.string.saving_user_profile), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					exit();
				}
			});
		}

		protected Boolean doInBackground(String... params) {
			FastoriesApi api = new FastoriesApi();
			return api.saveUserProfilePrivate(is_private, params[0]);
		}

		protected void onPostExecute(Boolean res) {
			if (MyDialog != null)
				MyDialog.dismiss();
			// The box shows the value the save call returns rather than the state the user
			// clicked.
			is_private_checkbox.setChecked(res);
		}

	}

}
