package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * Screen for writing one private message to a single user. Leaving it asks for confirmation until
 * a send has succeeded.
 */
public class SendNewMessageActivity extends SherlockFragmentActivity {

	private EditText message_text;

	private Button send_button;
	private TextView message_left_chars;
	private TextView target_user_name_text;

	/**
	 * Used only for the remaining-characters counter. For example, 40 typed characters show 512 -
	 * 40 = 472.
	 */
	private final int text_max_length = 512;
	private int curr_length = 0;
	private int left_chars = 0;

	private boolean is_send = false;

	private int to_user_id = 0;
	private String other_user_name = "";

	private SendMessageTask send_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_message);

		// The launching intent must carry an extras bundle. A missing key leaves that field at its
		// initial value, so to_user_id stays 0.
		Bundle bundle = getIntent().getExtras(); // Get Extra bundle from
													// intent
		if (bundle.containsKey("to_user_id")) {
			to_user_id = bundle.getInt("to_user_id");
		}

		if (bundle.containsKey("other_user_name")) {
			other_user_name = bundle.getString("other_user_name");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Looks up the platform's own action bar title view by name. If it is not found, the title
		// keeps its default size.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");

		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if (actionBarTextView != null) {
			actionBarTextView.setTextSize(12);
		}

		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(
				getString(R.string.send_message_view_title).toUpperCase());

		// Load widgets from layout
		message_text = (EditText) findViewById(R.id.activity_new_message_text);
		send_button = (Button) findViewById(R.id.new_message_send_button);

		message_text.addTextChangedListener(MessageTextChanged);
		send_button.setOnClickListener(SendButtonClick);

		message_left_chars = (TextView) findViewById(R.id.activity_new_message_left_chars);
		target_user_name_text = (TextView) findViewById(R.id.activity_new_message_target_name);
		target_user_name_text.setText(getString(R.string.send_message_to) + " "
				+ other_user_name);
	}

	/**
	 * Every exit path goes through here, including the up button and postSuccess. Until is_send is
	 * true, the user must confirm before the screen closes.
	 */
	@Override
	public void finish() {
		if (!is_send) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.reject_story_content));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Must call quit, not finish, or the same confirmation dialog would
							// open again.
							quit();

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
		} else {
			super.finish();
		}
	}

	/**
	 * Closes the screen without the unsent-message confirmation.
	 */
	public void quit() {
		super.finish();
	}

	private View.OnClickListener SendButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean is_complete = true;

			// Clears any error shown from an earlier attempt before validating again.
			message_text.setError(null);

			// Only zero-length text is rejected here. Text made only of spaces still goes on to be
			// sent.
			if (TextUtils.isEmpty(message_text.getText().toString())) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						SendNewMessageActivity.this);
				alertDialog.setTitle("Fastories");
				alertDialog.setMessage(getString(R.string.empty_message));

				alertDialog.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alertDialog.setIcon(R.drawable.menu_mural);
				alertDialog.show();

				is_complete = false;

			}

			if (is_complete) {

				// An AsyncTask can run only once, so each tap builds a new task. The ids are taken
				// at this moment.
				send_message = new SendMessageTask(message_text.getText()
						.toString(), to_user_id);

				send_message.execute();
			}
		}
	};

	private TextWatcher MessageTextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the length from the field itself rather than from s, so the counter always
			// matches the current text.
			curr_length = message_text.getText().toString().length();
			left_chars = text_max_length - curr_length;
			message_left_chars.setText(String.valueOf(left_chars));

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void postSuccess() {
		// Must be set before finish() below, so that finish() closes directly instead of asking
		// for confirmation.
		is_send = true;
		Toast.makeText(this, getString(R.string.message_send), Toast.LENGTH_SHORT).show();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if (easyTracker != null)
			easyTracker.send(MapBuilder.createEvent("View Page", "Messages",
					"UserID:" + GlobalVars.USER.getId(), null).build());
		finish();
	}

	/**
	 * On failure the screen and the typed text stay in place, so the user can tap send again.
	 */
	private void postFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_send_error));
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.send_message_title));
		builder.setNeutralButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The up arrow is routed through finish() so it gets the same unsent-message confirmation.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Sends the message off the UI thread. The sender id is read from GlobalVars.USER, and both
	 * ids are passed as decimal strings.
	 */
	private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog MyDialog;

		private String messageText;
		private String from_user_id;
		private String to_user_id;

		public SendMessageTask(String text, int to_user) {
			this.messageText = text;
			this.from_user_id = Integer.toString(GlobalVars.USER.getId());
			this.to_user_id = Integer.toString(to_user);
		}

		@Override
		protected void onPreExecute() {

			// The dialog cannot be cancelled, so while the request runs the user can neither leave
			// nor tap send again.
			MyDialog = ProgressDialog.show(SendNewMessageActivity.this, null,
					getString(R.string.sending_msg), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi(SendNewMessageActivity.this);
			return api.sendPrivateMessage(this.messageText, this.from_user_id,
					this.to_user_id);
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}

			// true closes the screen with a toast. Any other result shows the error dialog and
			// keeps the screen open.
			if (res) {
				postSuccess();
			} else {
				postFail();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics session matches the visible
		// lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
