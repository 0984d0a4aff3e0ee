/*
 * Shows, page by page, the users that one user follows, and lets the viewer follow or unfollow
 * each of them. onCreate reads the user id from the intent and starts the first
 * GetUserFollowingTask. onScroll starts each later page once the last row is on screen and fewer
 * users are loaded than GlobalVars.FOLLOWING_LIST_TOTAL_RESULTS. Every page is appended to the
 * shared followingList, which backs a new UserAdapter. Row buttons start follow or unfollow tasks
 * that read the tapped button from clickedButton. On success those tasks swap the button's
 * drawable and listener and update the matching User's followed flag.
 */
package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class FollowingListActivity extends SherlockFragmentActivity implements AbsListView.OnScrollListener {

	/**
	 * Id of the user whose followed list is shown. It stays 0 when the intent has no "user_id"
	 * extra; then no page is requested and the title is never set.
	 */
	private int user_id = 0;
	/**
	 * First visible row, saved before the adapter is replaced so the scroll position can be
	 * restored afterwards.
	 */
	private int listIndexPosition = 0;
	private GetUserFollowingTask getUserFollowingTask;
	private ImageDownloader imageManager;

	/**
	 * Page number sent to the API, starting at 1. onScroll increments it before starting the task
	 * that reads it in doInBackground.
	 */
	public int FOLLOWING_LIST_PROFILE_PAGE = 1;
	public int FOLLOWING_LIST_PROFILE_PER_PAGE = 16;
	/**
	 * Set by onScroll and cleared in onPostExecute, so onScroll cannot start a second page request
	 * while one it started is still pending.
	 */
	private Boolean is_loading_more = false;
	private LinearLayout no_following_message;
	private ListView main_list;
	/**
	 * The button tapped last, written by the follow and unfollow listeners and restyled by the
	 * tasks they start.
	 */
	private Button clickedButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_following);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));

		// Set actionbar title text size (resize)
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// The title view is looked up by the platform's internal id. It may be missing, so the
		// resize only happens when the lookup finds it.
		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if (actionBarTextView != null) {
			actionBarTextView.setTextSize(12);
		}

		// Get the imageManager instance
		imageManager = new ImageDownloader();

		// Set the main list
		main_list = (ListView) findViewById(R.id.activity_following_list);
		main_list.setOnScrollListener(this);

		// Hide message to show when is no results for user
		no_following_message = (LinearLayout) findViewById(R.id.no_following_results_for_user);
		no_following_message.setVisibility(View.GONE);

		// Get the information from the intent
		Bundle bundle = getIntent().getExtras();
		user_id = bundle.getInt("user_id", 0); // User ID - represents the user whose followed users are listed

		// Loading starts only for a positive id, because the API is called with this id.
		if (user_id > 0) {
			// Load the users followed by this user
			getUserFollowingTask = new GetUserFollowingTask();
			getUserFollowingTask.execute(user_id);
			// Set the title
			getSupportActionBar().setTitle(getString(R.string.following_of).toUpperCase() + " " + bundle.getString("user_name").toUpperCase());
		}

		// Init tracker
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The tracker is null-checked before use and gets one event tagged with the id, including
		// when the id is 0.
		if (easyTracker != null) easyTracker.send(MapBuilder.createEvent("View Page", "Following", "UserID:" + user_id, null).build());

		// Instantiate the following list (global scope variable)
		followingList = new ArrayList<User>();

	}
	
	
	// Handle the Action bar elements (ex: up navigation)
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation just closes this screen and returns to the previous activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Start an analytics session
	@Override
	public void onStart() {
		super.onStart();

		// Send tracking calls to Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	// Finish analytics session
	@Override
	public void onStop() {
		super.onStop();

		// Send tracking calls to Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 10 and visibleItemCount 6 give lastInScreen 16. When
		// totalItemCount is 16, the last row is on screen and page 2 is requested, provided the
		// list is longer than the screen and fewer than the global total are loaded.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((totalItemCount > visibleItemCount) && (followingList.size() < GlobalVars.FOLLOWING_LIST_TOTAL_RESULTS) && (lastInScreen == totalItemCount) && totalItemCount > 0 && !is_loading_more) {

			Log.i("Fastories", "Load More");

			// I already reached the end of the screen and there are results not shown already.
			is_loading_more = true;
			FOLLOWING_LIST_PROFILE_PAGE++;
			getUserFollowingTask = new GetUserFollowingTask();
			getUserFollowingTask.execute(user_id);
			
		}
	}
	
	
	// Load user following 
	private class GetUserFollowingTask extends AsyncTask<Integer, Void, ArrayList<User>> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			// The indeterminate dialog blocks the screen while a page loads.
			MyDialog = ProgressDialog.show(FollowingListActivity.this, null, getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog stops the task and closes the whole screen instead of
					// leaving a partial list.
					GetUserFollowingTask.this.cancel(true);
					FollowingListActivity.this.finish();
				}
			});
		}

		@Override
		protected ArrayList<User> doInBackground(Integer... ids) {
			FastoriesApi impl = new FastoriesApi();
			// Fetches one page of FOLLOWING_LIST_PROFILE_PER_PAGE users. The result may be null or
			// empty, and onPostExecute handles both.
			return impl.getUserFollowingPager(ids[0], FOLLOWING_LIST_PROFILE_PAGE, FOLLOWING_LIST_PROFILE_PER_PAGE);
		}

		@Override
		protected void onPostExecute(final ArrayList<User> fList) {
			Log.i("Fastories", "Total: " + (fList != null ? fList.size() : 0));

			// Release flag
			is_loading_more = false;


			listIndexPosition = main_list.getFirstVisiblePosition();

			// A non-empty page is appended. An empty or null page shows the no-results message
			// only when nothing was loaded before; otherwise the rows already shown stay as they
			// are.
			if (fList != null && fList.size() != 0) {
				// Append the results to the current list and make the main list visible
				main_list.setVisibility(View.VISIBLE);
				no_following_message.setVisibility(View.GONE);

				for (int i = 0; i < fList.size(); i++) {
					followingList.add(fList.get(i));
				}

				// A new adapter over the same followingList is set each time. Because setAdapter
				// resets the scroll, the saved position is restored below.
				UserAdapter mAdapter = new UserAdapter(FollowingListActivity.this, R.layout.user_row, followingList);
				main_list.setAdapter(mAdapter);

			} else if (followingList.isEmpty()) {
				// Show no results message
				main_list.setVisibility(View.GONE);
				no_following_message.setVisibility(View.VISIBLE);
			}

			// Scroll list back to the position it had before reloading
			main_list.setSelectionFromTop(listIndexPosition, 0);

			// Dismiss the dialog
			if (MyDialog != null) {
				MyDialog.dismiss();
			}
		}
	}

	// Adapter to show the users
	private class UserAdapter extends ArrayAdapter<User> {

		private ArrayList<User> items;
		private LayoutInflater inflater;

		/**
		 * Keeps the activity's followingList itself as items, so every getCount and getItem reads
		 * the shared list.
		 */
		private UserAdapter(Context context, int textViewResourceId, ArrayList<User> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public User getItem(int i) {
			return items.get(i);
		}

		public ArrayList<User> getItems() {
			return items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// This fresh holder is used only for a newly inflated row. A recycled row reuses the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			User us = items.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_row, parent, false);

				holder.setTextUser((TextView) convertView.findViewById(R.id.user_row_main_panel_user_name));
				holder.setUserPicture((ImageView) convertView.findViewById(R.id.user_row_main_panel_photo));
				holder.setUserFollowButton((Button) convertView.findViewById(R.id.user_row_follow_button));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Add user
			holder.getTextUser().setText(us.getName());
			// The tag carries the user id that openUserProfile reads on click.
			holder.getTextUser().setTag(us.getId());
			holder.getTextUser().setOnClickListener(openUserProfile);
			
			// Add user follow button
			if (GlobalVars.USER.getId() == us.getId()) {
				holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invisible));
				holder.getUserFollowButton().setOnClickListener(null);
			} else {
				// The drawable, tag and listener are set on every call because recycled rows may
				// still carry another user's state.
				if (us.isFollowedByViewer()) {
					holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_unfollow));
					holder.getUserFollowButton().setTag(us.getId());
					holder.getUserFollowButton().setOnClickListener(unfollowButtonClick);
				} else {
					holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow));
					holder.getUserFollowButton().setTag(us.getId());
					holder.getUserFollowButton().setOnClickListener(followButtonClick);
				}
			}

			// Set the user photo
			if (us.getPhoto() != null) {
				String photoUrl = us.getPhoto();
				String fB = "graph.facebook";
				if (!us.getPhoto().toLowerCase().contains(fB.toLowerCase()))
					photoUrl = "http://photos.example" + us.getPhoto();
				imageManager.download(photoUrl, holder.getUserPicture(), 100);
			} else {
				// Rows with no photo get a placeholder, which also replaces any image left over
				// from a recycled row.
				holder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
			}

			return convertView;
		}
	}

	/**
	 * Holds every user loaded so far, in page order. It is shared by the adapter, onScroll's size
	 * check and the follow tasks.
	 */
	private ArrayList<User> followingList;

	// Open user details screen on click
	private View.OnClickListener openUserProfile = new View.OnClickListener() {
		public void onClick(View v) {

			// Get view data (user id)
			int user_id = (Integer) v.getTag();

			// Instantiate intent to open User detail screen
			Intent it = new Intent(FollowingListActivity.this, UserDetailsActivity.class);
			// Prepare data to be passed to the user detail screen
			Bundle bu = new Bundle();

			bu.putInt("user_id", user_id);
			it.putExtras(bu);
			startActivity(it);
		}
	};

	// Follow Button click
	private View.OnClickListener followButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The button is remembered so that onPostExecute can restyle it after the request
			// finishes.
			clickedButton = (Button) v;
			int userIdToFollow = (Integer) v.getTag();
			startFollowingUserTask task = new startFollowingUserTask();
			task.execute(userIdToFollow);
		}
	};

	// Unfollow Button click
	private View.OnClickListener unfollowButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			clickedButton = (Button) v;
			int userIdStopFollowing = (Integer) v.getTag();
			stopFollowingUserTask task = new stopFollowingUserTask();
			task.execute(userIdStopFollowing);
		}
	};
	
	// Follow User
	private class startFollowingUserTask extends AsyncTask<Integer, Void, Boolean> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(FollowingListActivity.this, null, getString(R.string.adding_user), true);
			// The dialog cannot be cancelled, so the viewer cannot tap other buttons until the
			// request ends.
			MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... ids) {
			// Init the object that will connect with the API
			FastoriesApi impl = new FastoriesApi();
			// Sends the follow request with the signed-in user's token and returns the API's
			// boolean result.
			return impl.followUser(ids[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(final Boolean taskResult) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}

			// On success the tapped button turns into an unfollow button. On failure it keeps its
			// state and only a toast appears.
			if (taskResult) {
				// User followed
				Toast.makeText(FollowingListActivity.this, getString(R.string.following_user), Toast.LENGTH_SHORT).show();
				clickedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_unfollow));
				clickedButton.setOnClickListener(unfollowButtonClick);
				// The row's user keeps the new state for when the row is drawn again.
				for (User us : followingList) if (us.getId() == (Integer) clickedButton.getTag()) us.setFollowedByViewer(true);
			} else {
				// Error occurred
				Toast.makeText(FollowingListActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// Unfollow User
	private class stopFollowingUserTask extends AsyncTask<Integer, Void, Boolean> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(FollowingListActivity.this, null, getString(R.string.removing_user), true);
			MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... ids) {
			// Init the object that will connect with the API
			FastoriesApi impl = new FastoriesApi();
			return impl.followUser(ids[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(final Boolean taskResult) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}

			if (taskResult) {
				// User unfollowed
				Toast.makeText(FollowingListActivity.this, getString(R.string.unfollowing_user), Toast.LENGTH_SHORT).show();
				// On success the button turns back into a follow button, and its listener is
				// swapped to match.
				clickedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow));
				clickedButton.setOnClickListener(followButtonClick);
				// Clears the followed flag on the matching User, so a recycled row draws the
				// follow button when it is shown again.
				for (User us : followingList) if (us.getId() == (Integer) clickedButton.getTag()) us.setFollowedByViewer(false);
			} else {
				// Error occurred
				Toast.makeText(FollowingListActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
			}
		}
	}


}
