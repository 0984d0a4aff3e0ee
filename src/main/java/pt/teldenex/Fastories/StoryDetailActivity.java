/*
 * Shows one story inside a StoryDetailFragment and runs the action bar menu and the comment
 * context menu around it. onCreate reads item_id and three display flags from the launching intent
 * and passes them to the fragment as arguments. The Callbacks methods, such as enableShareIntent
 * and setStoryFavorite, let the fragment hand back the loaded story and update the menu. Menu
 * actions that reach the server first check connectivity and otherwise show an offline dialog.
 * Favorite changes run on two AsyncTask subclasses, which update the global favorites, the menu
 * icon and the story's favorite users on the UI thread.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import pt.teldenex.Fastories.classes.Comment;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.tasks.AlertStoryTask;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * An activity representing a single Story detail screen, hosting a
 * {@link StoryDetailFragment}.
 */
public class StoryDetailActivity extends SherlockFragmentActivity implements
		StoryDetailFragment.Callbacks {

	/**
	 * The menu item fields stay null until onCreateOptionsMenu runs. enableShareIntent and
	 * isInOwnProfile dereference them without a check, so the menu must exist before either is
	 * called.
	 */
	private MenuItem action_favorite;
	private MenuItem menu_delete;
	private MenuItem menu_edit;
	/**
	 * Set in both branches of onCreate. The delete-story dialog and the remove-comment action
	 * delegate to it.
	 */
	private StoryDetailFragment fragment;
	private ShareActionProvider actionProvider;
	/**
	 * Taken from the intent and 0 when absent. Share-with-user, report and comment removal use
	 * this id, while edit, delete and favorite use the loaded story's id.
	 */
	private int selected_story_id;
	/**
	 * Filled from the long-pressed view's tag in onCreateContextMenu and read back in
	 * onContextItemSelected.
	 */
	private Comment selected_comment;
	/**
	 * Null until enableShareIntent delivers a story. The edit and delete handlers dereference it.
	 */
	private Story story;
	/**
	 * Defaults to false, which keeps edit and delete hidden until isInOwnProfile(true) is called.
	 */
	private boolean isInOwnProfile = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle("");

		// The title view is looked up by its platform resource name. The lookup may find no view,
		// so the text size is changed only when one exists.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		if (title != null) {
			title.setTextSize(12);
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Cancel the pending notification
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Runs only on first creation, so a rotation does not cancel the notification again.
			mNotificationManager.cancel(R.id.fastories_notification);
			
			// Defaults to 0 when the intent carries no item_id.
			selected_story_id = getIntent().getIntExtra("item_id", 0);

			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Read with the same default of 0 as selected_story_id, so the activity and the
			// fragment agree on the story.
			arguments.putInt("item_id",
					getIntent().getIntExtra("item_id", 0));
			arguments.putBoolean("go_to_comments", getIntent()
					.getBooleanExtra("go_to_comments", false));
			arguments.putBoolean("do_slide_anim", getIntent()
					.getBooleanExtra("do_slide_anim", false));
			arguments.putBoolean("do_anim_to_left", getIntent()
					.getBooleanExtra("do_anim_to_left", false));
			fragment = new StoryDetailFragment();
			fragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.story_detail_container, fragment).commit();
		}
		else {
			// After a recreation the story comes from the same intent, and the restored
			// fragment is looked up again.
			selected_story_id = getIntent().getIntExtra("item_id", 0);
			// The restored fragment is fetched from its container so that later calls reach the
			// live instance instead of a null field.
			fragment = (StoryDetailFragment) getSupportFragmentManager().findFragmentById(R.id.story_detail_container);
		}
	}

	/**
	 * The menu can be rebuilt. menu.clear() drops earlier items so a re-inflation does not
	 * duplicate them. Edit and delete start hidden unless the own-profile flag is already set.
	 * Whether they are enabled is decided separately in enableShareIntent.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.activity_story_details, menu);

		MenuItem actionItem = menu.findItem(R.id.story_details_share);
		actionItem.setIcon(R.drawable.red_square_plus);

		action_favorite = menu.findItem(R.id.story_details_favorite);

		// The default history file lets the share provider remember the targets chosen earlier.
		actionProvider = (ShareActionProvider) actionItem.getActionProvider();
		actionProvider
				.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

		menu_edit = menu.findItem(R.id.story_details_edit);
		menu_delete = menu.findItem(R.id.story_details_delete);
		
		if (!isInOwnProfile) {
			menu_edit.setVisible(false);
			menu_delete.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enableShareIntent(Story story) {
		// The story is stored before createShareIntent runs, because that method reads the field.
		// Edit and delete are enabled only when the story author's id equals the logged-in user's
		// id. A null story disables both.
		this.story = story;
		actionProvider.setShareIntent(createShareIntent());

		if (this.story != null) {
			if (this.story.getUser().getId() == GlobalVars.USER.getId()) {
				menu_edit.setEnabled(true);
				menu_delete.setEnabled(true);
			} else {
				menu_edit.setEnabled(false);
				menu_delete.setEnabled(false);
			}
		} else {
			menu_edit.setEnabled(false);
			menu_delete.setEnabled(false);
		}
	}

	/**
	 * Set the subtitle
	 */
	@Override
	public void setSubtitle(String subtitle) {
		// The text goes into the action bar title in upper case. A null argument would throw a
		// NullPointerException.
		getSupportActionBar().setTitle(subtitle.toUpperCase());
	}

	/**
	 * Builds the intent used to share the Story's title and link.
	 * 
	 * @return The share intent
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Without a story the intent carries no EXTRA_TEXT. Otherwise the text is the title, a
		// blank line, then the site address followed by the story's url path.
		if (story != null) {
			String share = story.getTitle();
			share += "\n\nhttp://shortreads.example" + story.getUrl();
			shareIntent.putExtra(Intent.EXTRA_TEXT, share);
		}
		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super call's result is ignored, and every item is reported as handled.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this screen
			finish();
			break;
		case R.id.story_details_favorite:
			if (isOnline())
				toogleStoryFavorite();
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_share_with_user:
			if (isOnline())
				{
					// Jumps to select user to share activity
					intent = new Intent(this, SelectUserToShareActivity.class);
					Bundle b = new Bundle();
					// The picker receives the intent's story id and the logged-in user's id.
					b.putInt("story_to_share_id", selected_story_id);
					b.putInt("user_id", GlobalVars.USER.getId()); // Your id
					intent.putExtras(b);

					startActivity(intent);
				}
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_edit:
			// This reads story.getId(), so it relies on enableShareIntent having delivered a
			// story. The item is enabled only for a story by the current user.
			if (isOnline())
				startActivity(createEditStoryIntent(story.getId()));
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_delete:
			if (isOnline())
				removeStory(story.getId(), story.getTitle());
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_alert:
			// Reporting goes through two dialogs: a confirmation first, then a request for the
			// reason.
			if (isOnline())
				alertStory(selected_story_id);
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_search:
			if (isOnline())
				onSearchRequested();
				else
					featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_options:
			// Preferences open without a connectivity check, unlike the other actions.
			intent = new Intent(this, PrefsActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation before deleting. Because the dialog cannot be cancelled, the back key
	 * does not close it and the user must pick yes or no. Yes hands the id to the fragment's
	 * removeStory.
	 */
	private void removeStory(final int story_id, String story_title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_story));
		builder.setCancelable(false);
		builder.setTitle(story_title);
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						fragment.removeStory(story_id);
					}
				});
		builder.setNeutralButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Builds the intent that opens the story editor.
	 * 
	 * @return The intent for the edit screen of the given story
	 */
	private Intent createEditStoryIntent(int story_id) {
		// The editor receives the id under the key "story_id", not "item_id".
		Intent it = new Intent(this, EditStoryActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("story_id", story_id);
		it.putExtras(bu);

		return it;
	}

	@Override
	public void setStoryFavorite(boolean option) {
		// Before the menu exists the call is ignored. Otherwise the icon shows the selected or
		// non-selected state.
		if (action_favorite != null) {
			if (option)
				action_favorite
						.setIcon(R.drawable.ic_action_favorite_selected);
			else
				action_favorite
						.setIcon(R.drawable.ic_action_favorite_non_selected);
		}
	}

	/**
	 * The direction comes from the story's own list of favorite users for the current user, and
	 * the method does nothing while story is null. The add task also receives the title and JSON
	 * so the global favorites can store them.
	 */
	private void toogleStoryFavorite() {
		if (story != null) {
			if (story.userHasThisStoryAsFavorite(GlobalVars.USER.getId())) {
				new RemoveStoryFromFavoriteTask(action_favorite)
						.execute(story.getId());
			} else {
				new AddStoryToFavoriteTask(story.getTitle(), story.getJson(),
						action_favorite).execute(story.getId());
			}
		}
	}

	/**
	 * Shows an alert dialog with the given title and message
	 * 
	 * @param title
	 * @param message
	 */
	@Override
	public void createAlert(String title, String message) {
		GlobalVars.createAlert(this, title, message);
	}

	@Override
	public void jumpToUserProfile(int user_id) {
		// Opens the user's profile
		Intent it = new Intent(this, UserDetailsActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("user_id", user_id);
		it.putExtras(bu);

		startActivity(it);
	}

	/**
	 * This overload only forwards to onCreateContextMenu, which lets the fragment build a comment
	 * menu directly.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void registerForContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view's tag must be a Comment, or the cast fails.
		selected_comment = (Comment) v.getTag();
		menu.setHeaderTitle(getString(R.string.Comment));
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.comment_context_menu, menu);
		// Remove stays enabled in the own-profile mode or for the comment's author. For example, a
		// viewer with id 7 pressing a comment by user 5 outside their own profile sees Remove
		// disabled.
		if (!isInOwnProfile && selected_comment.getUser().getId() != GlobalVars.USER.getId())
			menu.findItem(R.id.remove_comment).setEnabled(false);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.remove_comment:
			// The comment is removed using the intent's story id together with the selected
			// comment's id.
			fragment.removeComment(selected_story_id, selected_comment.getId());
			break;
		case R.id.see_user_profile:
			jumpToUserProfile(selected_comment.getUser().getId());
		}
		return super.onContextItemSelected(null);
	}
	
	/**
	 * Stores the flag so a later menu rebuild respects it, and shows or hides edit and delete
	 * right away. The menu must already exist.
	 */
	public void isInOwnProfile(boolean isInOwnProfile) {
		this.isInOwnProfile = isInOwnProfile;
		if (!isInOwnProfile) {
			menu_edit.setVisible(false);
			menu_delete.setVisible(false);
		}
		else
		{
			menu_edit.setVisible(true);
			menu_delete.setVisible(true);
		}
	}

	/**
	 * Asks the user to confirm reporting the story
	 * 
	 * @param story_id
	 */
	@SuppressWarnings("deprecation")
	private void alertStory(final int story_id) {
		// This is the first step. Yes opens the reason dialog, and no only closes this one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.alert_story_confirm));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						createAlertInputMessage(story_id);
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
	}

	/**
	 * Asks the user for the reason of the report and then reports the story
	 */
	private void createAlertInputMessage(final int story_id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.alert_story));
		alert.setMessage(getString(R.string.tell_us_the_reason));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.alert),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Google analytics
						// May return null if a EasyTracker has not yet been
						// initialized with a property ID.
						EasyTracker easyTracker = EasyTracker
								.getInstance(StoryDetailActivity.this);
						// The tracker may be null, so the report event is sent only when it
						// exists. The story id goes in the label, and no numeric value is
						// attached.
						if (easyTracker != null) {
							easyTracker.send(MapBuilder.createEvent(
									"Fastory",
									"Reported",
									"StoryID:" + story_id,
									null // No value for event
									).build());
						}

						String value = input.getText().toString();
						Log.d("http://shortreads.example/api.php/1.0", "Message: " + value);
						// The task is given the activity as its context and is started with the
						// story id.
						AlertStoryTask alertTask = new AlertStoryTask(
								StoryDetailActivity.this);
						alertTask.execute(story_id);
					}
				});

		alert.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		alert.show();
	}
	
	
	/**
	 * @return Whether a network connection is available or being established
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns false when there is no active network. A connection that is still being set up
	    // counts as online.
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	@SuppressWarnings("deprecation")
	public void featureNotAvailableOfflineMessage() {
		// The single button has an empty listener, so pressing it only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Fastories");
		alertDialog.setMessage("You need to be online to be able to use this feature!");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setIcon(R.drawable.f_logo);
		alertDialog.show();
	}

	/**
	 * Asynchronous task used to toggle the Story as favorite
	 * 
	 */
	private class AddStoryToFavoriteTask extends
	AsyncTask<Integer, Void, Boolean> {
		/**
		 * The progress dialog opens in onPreExecute, the network call runs on a worker thread in
		 * doInBackground, and UI changes happen in onPostExecute.
		 */
		private MenuItem is_favorite;
		private ProgressDialog waiting;
		private int story_id;
		private String story_title;
		private String story_json;

		public AddStoryToFavoriteTask(String story_title, String story_json,
				MenuItem is_favorite) {
			this.story_title = story_title;
			this.story_json = story_json;
			this.is_favorite = is_favorite;
		}

		protected void onPreExecute() {
			this.waiting = ProgressDialog.show(StoryDetailActivity.this, null, getString(R.string.adding_favorite), true);
		}

		protected Boolean doInBackground(Integer... params) {
			// The id is kept in a field because onPostExecute needs it for the global favorites.
			story_id = params[0].intValue();
			FastoriesApi api = new FastoriesApi(StoryDetailActivity.this);
			return api.toogleStoryToFavorite(story_id,
					GlobalVars.USER.getToken());
		}

		protected void onPostExecute(Boolean success) {
			Log.i("Fastories", "API AddStoryToFavorite: "
					+ success);
			// On success, the story is recorded in the global favorites, the icon switches to
			// selected, and the current user joins the story's favorites, so the next toggle takes
			// the remove path. On failure, a RemoveStoryFromFavoriteTask is started with the same
			// id.
			if (success) {
				GlobalVars.addStoryToFavorite(story_id, story_title, story_json);
				is_favorite.setIcon(R.drawable.ic_action_favorite_selected);
				story.addFavoriteUser(GlobalVars.USER);
			} else {
				new RemoveStoryFromFavoriteTask(is_favorite)
				.execute(story_id);
			}

			// The progress dialog is closed after the local updates in both branches.
			if (waiting != null)
				this.waiting.dismiss();
		}
	}

	/**
	 * Asynchronous task used to toggle the story as non favorite
	 * 
	 */
	private class RemoveStoryFromFavoriteTask extends
	AsyncTask<Integer, Void, Boolean> {
		private MenuItem is_favorite;
		private ProgressDialog waiting;
		private int story_id;

		/**
		 * Mirrors the add task but needs only the menu item, because removal drops the entry by id
		 * alone.
		 */
		public RemoveStoryFromFavoriteTask(MenuItem is_favorite) {
			this.is_favorite = is_favorite;
		}

		protected void onPreExecute() {
			this.waiting = ProgressDialog.show(StoryDetailActivity.this, null, getString(R.string.removing_favorite), true);
		}

		protected Boolean doInBackground(Integer... params) {
			story_id = params[0].intValue();
			FastoriesApi api = new FastoriesApi(StoryDetailActivity.this);
			// Calls the same toogleStoryToFavorite method as the add task. Which way the local
			// state changes is decided only by the bookkeeping in onPostExecute.
			return api.toogleStoryToFavorite(story_id,
					GlobalVars.USER.getToken());
		}

		protected void onPostExecute(Boolean success) {
			Log.i("Fastories", "API RemoveStoryToFavorite: "
					+ success);
			// On failure nothing local changes apart from closing the progress dialog.
			if (success) {
				GlobalVars.deleteFavoriteStory(story_id);
				is_favorite
				.setIcon(R.drawable.ic_action_favorite_non_selected);
				story.removeFavoriteUser(GlobalVars.USER);
			}

			if (waiting != null)
				this.waiting.dismiss();
		}
	}
}
