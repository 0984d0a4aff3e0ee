package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import pt.teldenex.Fastories.classes.Genre;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;

/**
 * Slide-out side menu. Most items record a choice in GlobalVars.SIDE_MENU_ITEM_CLICKED and close
 * the slide-out. The casts require the host activity to be a SideMenuListActivity.
 */
public class SideMenuListFragment extends SherlockFragment {

	private ImageView user_photo;
	private View rootView;
	private LinearLayout categories_linar_layout;
	private TextView notifications_text;
	private TextView messages_nb_text;
	private TextView pending_requests_text;
	private LinearLayout pending_requests_panel;
	private View pending_resquets_horizontal_line;
	private TextView user_name_text_view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.side_menu_layout, container,
				false);

		// Set on click listeners for each button

		categories_linar_layout = (LinearLayout) rootView
				.findViewById(R.id.side_menu_categories_linear_layout);

		// Profile Click
		user_name_text_view = (TextView) rootView
				.findViewById(R.id.side_menu_profile_linear_layout_user_name);
		Log.d("Fastories", "User Name: " + GlobalVars.USER.getName());
		user_name_text_view.setText(GlobalVars.USER.getName());
		user_photo = (ImageView) rootView
				.findViewById(R.id.side_menu_profile_linear_layout_photo);

		// The stored photo value is appended to the host as a path, so it must start with a slash.
		// With no photo, the layout's default image stays.
		if (GlobalVars.USER.getPhoto() != null) {
			ImageDownloader imageManager = new ImageDownloader();

			imageManager.download("http://app-host.example"
					+ GlobalVars.USER.getPhoto(), user_photo);
		}
		
		LinearLayout side_menu_my_account = (LinearLayout) rootView
				.findViewById(R.id.side_menu_profile_linear_layout);
		side_menu_my_account.setOnClickListener(my_account_clicked);

		// Favorites Click
		LinearLayout side_menu_favorites = (LinearLayout) rootView
				.findViewById(R.id.side_menu_layout_favorites);
		side_menu_favorites.setOnClickListener(favorites_clicked);
		
		// Feed Click
		LinearLayout side_menu_feed = (LinearLayout) rootView
				.findViewById(R.id.side_menu_layout_feed_panel);
		side_menu_feed.setOnClickListener(feed_clicked);

		// Notification Click
		notifications_text = (TextView) rootView
				.findViewById(R.id.side_menu_layout_notifications_text_number);
		LinearLayout side_menu_notifications = (LinearLayout) rootView
				.findViewById(R.id.side_menu_layout_notifications);
		side_menu_notifications.setOnClickListener(notifications_clicked);

		messages_nb_text = (TextView) rootView
				.findViewById(R.id.side_menu_layout_messages_text_number);
		LinearLayout side_menu_messages = (LinearLayout) rootView
				.findViewById(R.id.side_menu_layout_messages);
		side_menu_messages.setOnClickListener(messages_clicked);
		rootView.findViewById(R.id.side_menu_layout_settings).setOnClickListener(settings_clicked);

		pending_requests_panel = (LinearLayout) rootView
				.findViewById(R.id.side_menu_layout_pending_requests);
		pending_requests_panel.setOnClickListener(pending_resquests_clicked);

		pending_resquets_horizontal_line = rootView
				.findViewById(R.id.horizontal_line_pending_requests);
		pending_requests_text = (TextView) rootView
				.findViewById(R.id.side_menu_layout_pending_requests_text_number);

		// Counters are fetched only when a network is available. Offline they show 0. The
		// pending-requests panel is shown only once the server reports a private profile.
		if (isOnline()) {

			new IsUserProfilePrivateTask()
					.execute(GlobalVars.USER.getToken());

			new GetNbOfUnreadNotificationsTask()
					.execute(GlobalVars.USER.getId());

			new GetNbOfUnreadMessagesTask().execute(GlobalVars.USER.getId());
		} else {
			notifications_text.setText(String.valueOf(0));
			messages_nb_text.setText(String.valueOf(0));
		}

		// Genres are cached in GlobalVars.GENRES. They are fetched once and reused each time the
		// menu view is rebuilt.
		if (GlobalVars.GENRES == null) {
			new GetGenresTask().execute();
		} else {
			setItems(GlobalVars.GENRES);
		}

		return rootView;
	}

	// Side Menu Buttons Listeners
	// Listener for feed
	private View.OnClickListener feed_clicked = new View.OnClickListener() {

		// Feed removes the stored category so the feed is unfiltered. Unlike the other items, it
		// does not set SIDE_MENU_ITEM_CLICKED.
		@Override
		public void onClick(View view) {

			// Clean the current category in the preferences
			SharedPreferences settings = getActivity().getSharedPreferences(
					"Fastories", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.remove(GlobalVars.SELECTED_CATEGORY_TAG);
			editor.commit();
			
			((SideMenuListActivity) getActivity()).getSlideoutHelper().close();
		}
	};
	
	// Listener for favorites
	private View.OnClickListener favorites_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isOnline()) {
				// This string is the only record of which item was chosen. It must match exactly
				// the values its readers compare against.
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "Favorites";
				((SideMenuListActivity) getActivity()).getSlideoutHelper()
						.close();
			} else {
				featureNotAvailableOfflineMessage();
			}
		}
	};

	// Listener for notifications
	private View.OnClickListener notifications_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isOnline()) {
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "Notifications";
				((SideMenuListActivity) getActivity()).getSlideoutHelper()
						.close();
			} else {
				featureNotAvailableOfflineMessage();
			}
		}
	};

	// Listener for messages
	private View.OnClickListener messages_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isOnline()) {
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "Messages";
				((SideMenuListActivity) getActivity()).getSlideoutHelper()
						.close();
			} else {
				featureNotAvailableOfflineMessage();
			}

		}
	};

	// Listener for pending resquets
	private View.OnClickListener pending_resquests_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isOnline()) {
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "PendingRequests";
				((SideMenuListActivity) getActivity()).getSlideoutHelper()
						.close();
			} else {
				featureNotAvailableOfflineMessage();
			}
		}
	};

	// Listener for settings
	private View.OnClickListener settings_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			GlobalVars.SIDE_MENU_ITEM_CLICKED = "Settings";
			((SideMenuListActivity) getActivity()).getSlideoutHelper().close();
		}
	};

	// Listener for my account
	private View.OnClickListener my_account_clicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (isOnline()) {
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "MyAccount";
				((SideMenuListActivity) getActivity()).getSlideoutHelper()
						.close();
			} else {
				featureNotAvailableOfflineMessage();
			}

		}
	};

	/**
	 * Appends one row and one divider per genre to the categories layout. It does not remove rows
	 * that are already there.
	 */
	private void setItems(final ArrayList<Genre> genres) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// COMPLEX_UNIT_PX returns the value unchanged, so the divider is 2 pixels on every screen
		// density.
		final int this_divider_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				2.0F, getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, this_divider_height);

		for (int i = 0; i < genres.size(); i++) {
			final View row = inflater.inflate(R.layout.side_menu_categories_row,
					null);
			final View line = inflater.inflate(R.layout.side_menu_divider, null);

			TextView title = (TextView) row
					.findViewById(R.id.side_menu_categories_row_text);
			title.setText(genres.get(i).getName());
			
			// The click listener needs a final copy of the loop index to read this genre.
			final int j = i;

			row.setClickable(true);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Category choice is blocked offline, the same as the other online-only items.
					if (isOnline()) {
						row.setPressed(true);
						setSelectedCategory(genres.get(j));
						((SideMenuListActivity) getActivity())
								.getSlideoutHelper().close();
					} else {
						featureNotAvailableOfflineMessage();
					}
				}
			});

			categories_linar_layout.addView(row);
			categories_linar_layout.addView(line,lp);
		}
	}

	/**
	 * Saves the chosen genre's id under SELECTED_CATEGORY_TAG. The preferences
	 * file is private, and commit writes before returning.
	 */
	private void setSelectedCategory(Genre ge) {
		
		SharedPreferences settings = getActivity().getSharedPreferences("Fastories", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(GlobalVars.SELECTED_CATEGORY_TAG,
				ge.getId());
		editor.commit();
	}

	/**
	 * A connection that is still being set up counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public void featureNotAvailableOfflineMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.create();
		alertDialog.setTitle("Fastories");
		alertDialog
				.setMessage("You need to be online to be able to use this feature!");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.setIcon(R.drawable.f_logo);
		alertDialog.show();
	}

	/**
	 * Loads the genre list behind a blocking progress dialog and caches it for later menu views.
	 */
	public class GetGenresTask extends
			AsyncTask<Void, Void, ArrayList<Genre>> {

		private ProgressDialog waiting;

		@Override
		protected void onPreExecute() {
			waiting = ProgressDialog.show(SideMenuListFragment.this
					.getActivity(), null, SideMenuListFragment.this
					.getString(R.string.loading_categories_list), true);
		}

		@Override
		protected ArrayList<Genre> doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getGenres();
		}

		@Override
		protected void onPostExecute(ArrayList<Genre> genres) {
			// A failed fetch is treated as an empty list, so the menu still gets its "All" entry.
			if (genres == null)
				genres = new ArrayList<Genre>();
			Genre gen = new Genre(0, "All");

			// "All" is inserted at index 0 so it is always the first category row.
			genres.add(0, gen);

			// Cached before rows are built. A failed fetch is therefore cached too, as a list
			// holding only "All".
			GlobalVars.GENRES = genres;

			// A fragment that left its screen meanwhile draws nothing; the cache serves its next one.
			if (getActivity() != null)
				setItems(genres);

			if (waiting != null)
				waiting.dismiss();
		}

	}

	private class IsUserProfilePrivateTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... tokens) {
			FastoriesApi api = new FastoriesApi();
			return api.isUserProfilePrivate(tokens[0]);
		}

		@Override
		protected void onPostExecute(Boolean res) {
			// The panel and its divider become visible only for a private profile. Only then is
			// the follow-request count fetched.
			if (res) {
				pending_requests_panel.setVisibility(View.VISIBLE);
				pending_resquets_horizontal_line.setVisibility(View.VISIBLE);

				new GetNbOfUnapprovedFollowRequests()
						.execute(GlobalVars.USER.getId());
			}
		}
	}

	private class GetNbOfUnapprovedFollowRequests extends
			AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getNbOfUnapprovedFollowRequests(params[0]);
		}

		@Override
		protected void onPostExecute(Integer unread) {
			// Shows the count exactly as the server call returned it.
			pending_requests_text.setText(String.valueOf(unread));
		}
	}

	private class GetNbOfUnreadMessagesTask extends
			AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getNbOfUnreadMessages(params[0]);
		}

		@Override
		protected void onPostExecute(Integer unread) {
			messages_nb_text.setText(String.valueOf(unread));
		}
	}

	private class GetNbOfUnreadNotificationsTask extends
			AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getNbOfUnreadNotifications(params[0]);
		}

		@Override
		protected void onPostExecute(Integer unread) {
			notifications_text.setText(String.valueOf(unread));
		}
	}
}
