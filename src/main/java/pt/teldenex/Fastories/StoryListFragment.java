/*
 * A pull-to-refresh list of stories that shows either one genre's stories fetched from the API or
 * the current user's feed, fetched from the API when online and read from the local database when
 * offline. Each source is paged five stories at a time. GlobalVars.PAGE is shared by every loader:
 * first-page loads reset it to 1, and scrolling to the end increments it and appends the next
 * page. Favorite toggles run in background tasks that fetch the story again and swap it into the
 * adapter's list. Row clicks, user-name taps, context menus and errors are passed to the host
 * activity through Callbacks.
 */
package pt.teldenex.Fastories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import eu.erikw.PullToRefreshListView;
import eu.erikw.PullToRefreshListView.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.Genre;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

/**
 * The fragment is itself the list's click and scroll listener, and onCreateView registers it for
 * both. The host activity must implement Callbacks and also be a StoryListActivity, because
 * onAttach casts it to each.
 */
public class StoryListFragment extends SherlockFragment implements OnItemClickListener, OnScrollListener {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Created once in onCreate and shared by every row's getView to download avatars.
	 */
	private ImageDownloader imageManager;
	/**
	 * The same object as mCallbacks after onAttach, cast so the fragment can call isNavigating and
	 * isInTwoPane. Unlike mCallbacks, onDetach does not reset it.
	 */
	private StoryListActivity main_activity;
	/**
	 * The last category id read from preferences. 0 means all categories, and DownloadStoriesTask
	 * then uses the all-categories title. genreSelectedChanged does not update it.
	 */
	private int genreId;
	/**
	 * getSelectedCategoryFromPreferences copies the current genre into previous_selected_genre
	 * before switching, and a DownloadStoriesTask that gets no stories puts it back.
	 * selected_genre is what getStories filters by, and it is null for all categories.
	 */
	private Genre previous_selected_genre, selected_genre;
	private View rootView;
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = StoryListCallbacks;
	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Set by the pull-to-refresh listener. Every loader that sees it calls onRefreshComplete so
	 * the list's refreshing header is closed.
	 */
	private boolean is_refreshing = false;
	/**
	 * Set before a next-page load starts, so that onScroll, which keeps firing while the last row
	 * is visible, starts at most one load at a time. The load-more tasks clear it when they
	 * finish.
	 */
	private boolean is_loading_more = false;
	/**
	 * True when the preferences hold a category key. It picks genre stories over the user feed in
	 * onResume, in the refresh listener and in onScroll.
	 */
	private boolean selected_category = false;
	private PullToRefreshListView main_list;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int id);

		public void setActionBarTitle(String title);

		/**
		 * Called from onCreateContextMenu so the activity can fill in the menu. The menu is only
		 * registered while the feed is shown.
		 */
		public void registerForContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

		/**
		 * Receives the user id that getView stores as the tag of the name view.
		 */
		public void jumpToUserProfile(int user_id);

		/**
		 * RemoveStory uses this to report a failed delete.
		 */
		public void createAlert(String title, String Message);

		/**
		 * Called by DownloadStoriesCancel when the loading dialog is cancelled before any adapter
		 * has been set.
		 */
		public void errorAPI();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks StoryListCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int id) {
		}

		@Override
		public void registerForContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}

		@Override
		public void setActionBarTitle(String title) {
		}

		@Override
		public void jumpToUserProfile(int user_id) {
		}

		@Override
		public void createAlert(String title, String Message) {
		}

		@Override
		public void errorAPI() {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public StoryListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageManager = new ImageDownloader();
		// The same "Fastories" preferences are read in
		// getSelectedCategoryFromPreferences.
		SharedPreferences settings = getActivity().getSharedPreferences("Fastories", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removing the key makes the next getSelectedCategoryFromPreferences return false, so a
		// newly created fragment starts on the user feed unless the key is written again before
		// onResume. commit writes synchronously, so the removal is done before that read.
		editor.remove(GlobalVars.SELECTED_CATEGORY_TAG);
		editor.commit();
	}

	/**
	 * Unless the activity reports that it is navigating, each resume reads the category again,
	 * redraws the current rows, installs the refresh listener and loads page 1 from the chosen
	 * source.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (isAdded()) {
			if (!main_activity.isNavigating()) {
				selected_category = getSelectedCategoryFromPreferences();
				if (main_list != null) {
					if (main_list.getAdapter() != null) {
						// ListView returns a HeaderViewListAdapter when it has header views. The
						// cast depends on that, and getWrappedAdapter then gives the StoryAdapter.
						HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
						StoryAdapter adapter = (StoryAdapter) header_adapter.getWrappedAdapter();
						// Redraws the rows so that changes made while the fragment was paused,
						// such as favorite state in the shared lists, show up without a reload.
						adapter.notifyDataSetChanged();
					}
				}

				// Only installed when none is set, so repeated resumes keep the first listener.
				if (main_list.getOnRefreshListener() == null) {
					main_list.setOnRefreshListener(new OnRefreshListener() {
						@Override
						public void onRefresh() {
							is_refreshing = true;
							if (selected_category) {
								new DownloadStoriesTask().execute();
							}
							else {
								if (isOnline())
									new DownloadUserFeedTask().execute();
								else {
									// Offline there is no next-page task, so the page counter is
									// reset here and the first five feed stories are read straight
									// from the database.
									GlobalVars.PAGE = 1;
									proceedRetrievingFastoriesFromDb(GlobalVars.getFeedFromDatabase(GlobalVars.PAGE, 5));
								}
							}
						}
					});
				}
				// The same source choice as the refresh listener, run once on every resume that is
				// not navigating.
				if (selected_category) {
					new DownloadStoriesTask().execute();
				}
				else {
					if (isOnline())
						new DownloadUserFeedTask().execute();
					else {
						GlobalVars.PAGE = 1;
						proceedRetrievingFastoriesFromDb(GlobalVars.getFeedFromDatabase(GlobalVars.PAGE, 5));
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	/**
	 * Only builds the list and its pull labels. The adapter is set later by whichever loader
	 * finishes first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_story_list, container, false);
		main_list = (PullToRefreshListView) rootView.findViewById(R.id.fragment_story_list_main_list);
		main_list.setTextPullToRefresh(getString(R.string.pull_to_refresh));
		main_list.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
		main_list.setTextRefreshing(getString(R.string.updating));
		main_list.setOnScrollListener(this);
		main_list.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
		// An activity that implements Callbacks but is not a StoryListActivity throws a
		// ClassCastException here.
		main_activity = (StoryListActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = StoryListCallbacks;
	}

	/**
	 * The story is looked up by position in GlobalVars.STORIES. The first-page loaders make that
	 * list the same object as the adapter's items, and load-more appends to that object, so both
	 * grow together.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(GlobalVars.STORIES.get(position).getId());
		// save the list position in order to restore it later.
		GlobalVars.MAIN_LIST_LAST_POSITION = main_list.onSaveInstanceState();
		Log.i("Fastories", "Clicked item: " + GlobalVars.STORIES.get(position).getId());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An invalid position is not written, so the restore in onViewCreated is skipped for it.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		main_list.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * An invalid position unchecks the row that was activated before. Any other position checks
	 * the new row. The stored position is updated in both cases.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			main_list.setItemChecked(mActivatedPosition, false);
		}
		else {
			main_list.setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mCallbacks.registerForContextMenu(menu, v, menuInfo);
	}

	/**
	 * Returns whether the category key exists and updates the genre fields as a side effect. A
	 * stored 3 copies the current genre to previous_selected_genre, loads genre 3 and returns
	 * true. A stored 0 sets selected_genre to null and returns true. A missing key returns false
	 * and changes nothing.
	 */
	private boolean getSelectedCategoryFromPreferences() {
		SharedPreferences settings = getActivity().getSharedPreferences("Fastories", Context.MODE_PRIVATE);
		if (settings.contains(GlobalVars.SELECTED_CATEGORY_TAG)) {
			genreId = settings.getInt(GlobalVars.SELECTED_CATEGORY_TAG, 0);
			Log.i("Fastories", "getSelectedCategoryFromPreferences id: " + genreId);
			if (genreId == 0) {
				selected_genre = null;
			}
			else {
				previous_selected_genre = selected_genre;
				selected_genre = GlobalVars.getGenreFromId(genreId);
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Starts a next-page load when the last row comes into view and the list is longer than the
	 * screen. For example, first 6, visible 4, total 10 gives lastInScreen 10, which equals total,
	 * so a load starts. With total 4 and visible 4 everything already fits, so nothing loads.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((totalItemCount > visibleItemCount) && (lastInScreen == totalItemCount)) { // last item in list
			if (totalItemCount > 0 && !is_loading_more) {
				Log.i("Fastories", "Load More");
				// Set before the task runs, so that scroll events arriving while the request is in
				// flight do not start another one.
				is_loading_more = true;
				if (selected_category) {
					new DownloadMoreStoriesTask().execute();
				}
				else {
					if (isOnline())
						new DownloadMoreUserFeedStoriesTask().execute();
					else {
						// Offline paging reads the database synchronously with the next page
						// number. The flag just below decides whether a later scroll may load
						// again.
						GlobalVars.PAGE++;
						proceedRetrievingFastoriesFromDb(GlobalVars.getFeedFromDatabase(GlobalVars.PAGE, 5));
						// Only a page that brought more stories lets the next scroll load another.
						is_loading_more = view.getCount() <= totalItemCount;
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Reloads page 1 for the given genre. genreId and previous_selected_genre are left as they
	 * are, so the title still follows the last genreId read from preferences.
	 */
	public void genreSelectedChanged(Genre genre) {
		selected_genre = genre;
		new DownloadStoriesTask().execute();
	}

	/**
	 * Shared by both first-page tasks. Cancelling only closes the dialog and does not stop the
	 * task. When no adapter has been set yet, the host is told through errorAPI.
	 */
	private DialogInterface.OnCancelListener DownloadStoriesCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (main_list.getAdapter() == null) {
				mCallbacks.errorAPI();
			}
		}
	};

	/**
	 * Loads page 1 of five stories for selected_genre, which is null for all categories, and
	 * replaces the whole adapter with the result.
	 */
	private class DownloadStoriesTask extends AsyncTask<Void, Void, ArrayList<Story>> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			// The dialog can be dismissed with back, which triggers DownloadStoriesCancel, but not
			// by touching outside it.
			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(DownloadStoriesCancel);
		}

		@Override
		protected ArrayList<Story> doInBackground(Void... params) {
			// Resetting the shared counter makes the next DownloadMoreStoriesTask ask for page 2.
			GlobalVars.PAGE = 1;
			FastoriesApi api = new FastoriesApi();
			return api.getStories(null, selected_genre, GlobalVars.PAGE, 5, "");

		}

		@Override
		protected void onPostExecute(ArrayList<Story> stories) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}
			if (is_refreshing)
				main_list.onRefreshComplete();
			if (stories != null) {
				// STORIES and the new adapter hold the same list object, so pages appended later
				// also show up in STORIES.
				GlobalVars.STORIES = stories;
				StoryAdapter adapter = new StoryAdapter(getActivity(), R.layout.story_list_item, stories);
				main_list.setAdapter(adapter);
				main_list.setOnItemClickListener(StoryListFragment.this);
				// Genre lists get no context menu. The feed loaders register it again.
				unregisterForContextMenu(main_list);
				if (genreId == 0) {
					mCallbacks.setActionBarTitle(getString(R.string.all_categories_list_title));
				}
				else {
					mCallbacks.setActionBarTitle(selected_genre.getName());
				}
			}
			else {
				// Reverts to the genre that last loaded, so that refreshes and later pages do not
				// keep asking for the empty category.
				if (previous_selected_genre != null)
					selected_genre = previous_selected_genre;
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Fastories");
				alertDialog.setMessage("No results for this category!");
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setIcon(R.drawable.f_logo);
				alertDialog.show();
			}
		}
	}

	/**
	 * Loads page 1 of the current user's feed, five stories, and replaces the adapter. In two-pane
	 * mode it then opens the first story.
	 */
	private class DownloadUserFeedTask extends AsyncTask<Void, Void, ArrayList<Story>> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(DownloadStoriesCancel);
		}

		@Override
		protected ArrayList<Story> doInBackground(Void... params) {
			// Reset so that DownloadMoreUserFeedStoriesTask continues from page 2.
			GlobalVars.PAGE = 1;
			FastoriesApi api = new FastoriesApi();
			return api.getFeed(GlobalVars.USER.getId(), GlobalVars.PAGE, 5);

		}

		@Override
		protected void onPostExecute(ArrayList<Story> stories) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}
			if (is_refreshing)
				main_list.onRefreshComplete();
			if (stories != null) {
				GlobalVars.STORIES = stories;
				mCallbacks.setActionBarTitle(getString(R.string.history_feed));
				StoryAdapter adapter = new StoryAdapter(getActivity(), R.layout.story_list_item, stories);
				main_list.setAdapter(adapter);
				main_list.setOnItemClickListener(StoryListFragment.this);
				main_list.setTag(stories);
				// Brings back the scroll position that onItemClick saved when a story was opened.
				if (GlobalVars.MAIN_LIST_LAST_POSITION != null)
					main_list.onRestoreInstanceState(GlobalVars.MAIN_LIST_LAST_POSITION);
				// Only the feed offers the context menu that the host fills in through
				// registerForContextMenu.
				registerForContextMenu(main_list);
				// Opens the first story in the detail pane so it is not blank after a load.
				if (main_activity.isInTwoPane())
					mCallbacks.onItemSelected(GlobalVars.STORIES.get(0).getId());
			}
			else {

				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.noFeedWelcomeMsgTitle));
				alertDialog.setMessage(getString(R.string.noFeedWelcomeMsg));
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.setIcon(R.drawable.menu_mural);
				alertDialog.show();
			}
		}
	}

	/**
	 * Keeps its own reference to the list it was built with. getItems hands out that same list,
	 * which the load-more tasks append to and the favorite tasks swap stories in.
	 */
	public class StoryAdapter extends ArrayAdapter<Story> {

		private ArrayList<Story> items;
		private LayoutInflater inflater;

		/**
		 * Private, so only this fragment's loaders create it.
		 */
		private StoryAdapter(Context context, int layoutResourceId, ArrayList<Story> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Story getItem(int index) {
			return items.get(index);
		}

		public ArrayList<Story> getItems() {
			return items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// This holder is only kept when a new row is inflated. A recycled row uses the holder
			// stored in its tag.
			ViewHolder viewHolder = new ViewHolder();
			Story st = items.get(position);

			// if the convert_view is null, the cell hasn't been generated,
			// inflate story_list_item.xml
			if (convertView == null) {
				// inflate the xml layout into the list cell
				convertView = inflater.inflate(R.layout.story_list_item, parent, false);

				// reference each story UI element
				viewHolder.setTextTitle((TextView) convertView.findViewById(R.id.story_list_item_story_title));
				viewHolder.setTextUser((TextView) convertView.findViewById(R.id.story_list_item_user_name));
				viewHolder.setTextDate((TextView) convertView.findViewById(R.id.story_list_item_story_date));
				viewHolder.setTextContent((TextView) convertView.findViewById(R.id.story_list_item_main_text));
				viewHolder.setIsFavorite((ImageView) convertView.findViewById(R.id.story_list_item_favorite_button));
				viewHolder.setUserPicture((ImageView) convertView.findViewById(R.id.story_list_item_user_photo));
				viewHolder.setTextCommentsNumber((TextView) convertView.findViewById(R.id.story_list_item_comment_number));

				// convert_view tag used to re-inflate views for other data
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// remove bad character from date
			String created_at = st.getCreatedAt();
			// Deletes the last colon in the timestamp before parsing. For example, a value ending
			// in "+01:00" becomes "+0100".
			int pos = created_at.lastIndexOf(":");
			StringBuilder b = new StringBuilder(created_at);
			b.replace(pos, pos + 1, "");
			created_at = b.toString();

			// turn created_at in Date type
			SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
			// Get the fastory created_at date
			Date convertedDate;
			// Any parse or formatting error hides the date. INVISIBLE keeps the space the date
			// takes, so the row layout does not shift.
			try {
				convertedDate = formatter.parse(created_at);
				// Shows the date as a time relative to now in the device locale, for example "3
				// hours ago".
				PrettyTime p = new PrettyTime();
				p.setLocale(Locale.getDefault());
				created_at = p.format(convertedDate);

				viewHolder.getTextDate().setText(created_at);
				viewHolder.getTextDate().setVisibility(View.VISIBLE);
			}
			catch (Exception e) {
				viewHolder.getTextDate().setVisibility(View.INVISIBLE);
			}

			// Texts longer than 160 characters are cut to their first 160 and followed by "...". A
			// 200-character text shows 160 characters plus the ellipsis.
			if (st.getText().length() > 160)
				viewHolder.getTextContent().setText(st.getText().substring(0, 160) + "...");
			else
				viewHolder.getTextContent().setText(st.getText());

			viewHolder.getTextUser().setText(st.getUser().getName());
			// The boxed user id is read back by UserClickListener.
			viewHolder.getTextUser().setTag(st.getUser().getId());
			viewHolder.getTextUser().setOnClickListener(UserClickListener);

			viewHolder.getTextTitle().setText(st.getTitle());

			viewHolder.getTextCommentsNumber().setText(String.valueOf(st.getNbOfComments()));

			if (st.getUser().getPhoto() != null) {
				String photoUrl = st.getUser().getPhoto();
				// photos not hosted on the Facebook graph are relative paths on the app host
				if (!st.getUser().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))
					photoUrl = "http://media-host.example" + st.getUser().getPhoto();
				// The avatar is fetched at size 100 into this row's image view.
				imageManager.download(photoUrl, viewHolder.getUserPicture(), 100);
			}
			else
				// user has no profile picture
				viewHolder.getUserPicture().setImageResource(R.drawable.ic_no_photo);

			// The icon comes from the story's own data for the signed-in user. That is why the
			// favorite tasks replace the story object rather than only changing the icon.
			if (st.userHasThisStoryAsFavorite(GlobalVars.USER.getId()))
				viewHolder.getIsFavorite().setImageResource(R.drawable.ic_action_favorite_selected);
			else
				viewHolder.getIsFavorite().setImageResource(R.drawable.ic_action_favorite_non_selected);

			// Stores the adapter and the row's story under two ids, so the shared listener knows
			// which story to toggle and which list to update.
			viewHolder.getIsFavorite().setTag(R.id.story_list, this);
			viewHolder.getIsFavorite().setTag(R.id.story_list_item_header, st);
			viewHolder.getIsFavorite().setOnClickListener(ToogleFavoriteClickListener);

			return convertView;
		}
	}

	/**
	 * Works only when online. It chooses between the add and remove tasks from the story's current
	 * favorite state for the signed-in user.
	 */
	private OnClickListener ToogleFavoriteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOnline()) {
				Story st = (Story) v.getTag(R.id.story_list_item_header);
				Log.i("Fastories", "isStoryFavorite(" + st.getId() + "): " + GlobalVars.isStoryFavorite(st.getId()));
				if (st.userHasThisStoryAsFavorite(GlobalVars.USER.getId()))
					new RemoveStoryFromFavoriteTask(v.getTag(R.id.story_list), st, (ImageView) v).execute(st.getId());
				else
					new AddStoryToFavoriteTask(v.getTag(R.id.story_list), st, (ImageView) v).execute(st.getId());
			}
			else
				featureNotAvailableOfflineMessage();
		}
	};

	private OnClickListener UserClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Integer that getView sets on the name view.
			int user_id = ((Integer) v.getTag()).intValue();
			mCallbacks.jumpToUserProfile(user_id);
		}
	};

	/**
	 * ---------------------------- CLASS --------------------------------
	 * AddStoryToFavoriteTask
	 * ------------------------------------------------------------------------
	 */
	private class AddStoryToFavoriteTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Shown with the four-argument show, so the dialog is indeterminate and cannot be
		 * cancelled.
		 */
		private ProgressDialog waiting;
		/**
		 * The instance shown in the row. It is the one replaced in the adapter's list.
		 */
		private Story st;
		private ImageView is_favorite;
		private StoryAdapter adapter;
		/**
		 * The freshly fetched copy. It stays null when the fetch returns nothing, and then the
		 * list is left as it was.
		 */
		private Story story;

		@Override
		protected void onPreExecute() {
			waiting = ProgressDialog.show(getActivity(), null, getString(R.string.adding_favorite), true);
		}

		/**
		 * The adapter arrives as Object because it comes straight from View.getTag.
		 */
		public AddStoryToFavoriteTask(Object adapter, Story st, ImageView is_favorite) {
			this.st = st;
			this.is_favorite = is_favorite;
			this.adapter = (StoryAdapter) adapter;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi(getActivity());
			// The add and remove tasks call the same toggle endpoint. Which one runs only decides
			// the dialog text, the icon and what happens on failure.
			boolean res = api.toogleStoryToFavorite(params[0], GlobalVars.USER.getToken());
			// The story is fetched again so the row reflects its new favorite state. replaceAll,
			// on the UI thread that draws the list, swaps the old instance in it by equals.
			story = api.getStoryFromId(params[0]);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i("Fastories", "API AddStoryToFavorite: " + success);
			if (story != null)
				Collections.replaceAll(adapter.getItems(), st, story);
			if (waiting != null)
				waiting.dismiss();
			// When the add reports failure, a RemoveStoryFromFavoriteTask starts for the same
			// story. It calls the toggle once more and, if that succeeds, shows the non-selected
			// icon.
			if (success) {
				is_favorite.setImageResource(R.drawable.ic_action_favorite_selected);
				adapter.notifyDataSetChanged();
			}
			else
				new RemoveStoryFromFavoriteTask(adapter, st, is_favorite).execute(st.getId());
		}
	}

	/**
	 * ---------------------------- CLASS --------------------------------
	 * RemoveStoryFromFavoriteTask
	 * ------------------------------------------------------------------------
	 */
	private class RemoveStoryFromFavoriteTask extends AsyncTask<Integer, Void, Boolean> {

		private ProgressDialog waiting;
		private Story st;
		private ImageView is_favorite;
		private StoryAdapter adapter;
		private Story story;

		@Override
		protected void onPreExecute() {
			waiting = ProgressDialog.show(getActivity(), null, getString(R.string.removing_favorite), true);
		}

		public RemoveStoryFromFavoriteTask(Object adapter, Story st, ImageView is_favorite) {
			this.st = st;
			this.is_favorite = is_favorite;
			this.adapter = (StoryAdapter) adapter;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi(getActivity());
			// The same toggle call as the add task, followed by fetching the story again for the
			// row.
			boolean res = api.toogleStoryToFavorite(params[0], GlobalVars.USER.getToken());
			story = api.getStoryFromId(params[0]);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i("Fastories", "API RemoveStoryToFavorite: " + success);
			if (story != null)
				Collections.replaceAll(adapter.getItems(), st, story);
			if (waiting != null)
				waiting.dismiss();
			// On failure only the log line above records it, and the icon and list stay unchanged.
			if (success) {
				adapter.notifyDataSetChanged();
				is_favorite.setImageResource(R.drawable.ic_action_favorite_non_selected);
			}
		}
	}

	/**
	 * ----------------------------------------------------------------
	 * DownloadMoreStories
	 * ---------------------------------------------------
	 */
	private class DownloadMoreStoriesTask extends AsyncTask<Void, Void, ArrayList<Story>> {

		@Override
		protected ArrayList<Story> doInBackground(Void... params) {
			// Incremented on the worker thread before the request. With PAGE at 1 this asks for
			// page 2, and a failure sets it back to 1 below.
			GlobalVars.PAGE++;
			FastoriesApi api = new FastoriesApi();
			return api.getStories(null, selected_genre, GlobalVars.PAGE, 5, "");

		}

		@Override
		protected void onPostExecute(ArrayList<Story> stories) {

			// Cleared whatever the outcome, so the next scroll to the bottom can try again.
			is_loading_more = false;
			if (stories != null) {
				HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
				is_loading_more = false;
				StoryAdapter adapter = (StoryAdapter) header_adapter.getWrappedAdapter();
				// The items are the same list as GlobalVars.STORIES, so onItemClick can also reach
				// the appended stories.
				adapter.getItems().addAll(stories);
				adapter.notifyDataSetChanged();
				is_loading_more = false;
			}
			// A failed page is asked for again on the next scroll.
			else GlobalVars.PAGE--;
		}

	}

	/**
	 * ----------------------------------------------------------------
	 * DownloadMoreUserFeedStoriesTask
	 * ---------------------------------------------------
	 */
	private class DownloadMoreUserFeedStoriesTask extends AsyncTask<Void, Void, ArrayList<Story>> {

		@Override
		protected ArrayList<Story> doInBackground(Void... params) {
			// Same paging as DownloadMoreStoriesTask, but for the signed-in user's feed.
			GlobalVars.PAGE++;
			FastoriesApi api = new FastoriesApi();
			return api.getFeed(GlobalVars.USER.getId(), GlobalVars.PAGE, 5);

		}

		@Override
		protected void onPostExecute(ArrayList<Story> stories) {

			is_loading_more = false;
			if (stories != null) {
				HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
				is_loading_more = false;
				StoryAdapter adapter = (StoryAdapter) header_adapter.getWrappedAdapter();
				adapter.getItems().addAll(stories);
				adapter.notifyDataSetChanged();
				is_loading_more = false;
			}
			// A failed page is asked for again on the next scroll.
			else GlobalVars.PAGE--;
		}

	}

	/**
	 * -------------------------- REMOVE STORY -------------------------------
	 * RemoveStory
	 * ------------------------------------------------------------
	 */
	private class RemoveStory extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Deletes a story with the user's token behind a dialog that cannot be cancelled. On
		 * success it shows a toast and reloads the feed from page 1. On failure the host shows an
		 * alert.
		 */
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.removing_history), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			FastoriesApi api = new FastoriesApi();
			return api.removeStory(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(Boolean res) {

			if (MyDialog != null)
				MyDialog.dismiss();
			if (res) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.story_removed), Toast.LENGTH_SHORT).show();
				// Refresh feed
				new DownloadUserFeedTask().execute();

			}
			else
				// Problems removing user story
				mCallbacks.createAlert(getActivity().getString(R.string.history), getActivity().getString(R.string.story_delete_error));

		}
	}

	/**
	 * Starts a RemoveStory task for the given story id.
	 */
	public void removeStory(int story_id) {
		new RemoveStory().execute(story_id);
	}

	/**
	 * Does on the calling thread what DownloadUserFeedTask does after a download: it replaces the
	 * adapter with the given stories, restores the saved scroll position and registers the context
	 * menu. A null list shows the welcome dialog for an empty feed.
	 */
	public void proceedRetrievingFastoriesFromDb(ArrayList<Story> stories) {
		if (is_refreshing)
			main_list.onRefreshComplete();
		if (stories != null) {
			GlobalVars.STORIES = stories;
			mCallbacks.setActionBarTitle(getString(R.string.history_feed));
			StoryAdapter adapter = new StoryAdapter(getActivity(), R.layout.story_list_item, stories);
			main_list.setAdapter(adapter);
			main_list.setOnItemClickListener(this);
			main_list.setTag(stories);
			if (GlobalVars.MAIN_LIST_LAST_POSITION != null)
				main_list.onRestoreInstanceState(GlobalVars.MAIN_LIST_LAST_POSITION);
			registerForContextMenu(main_list);
			if (main_activity.isInTwoPane())
				mCallbacks.onItemSelected(GlobalVars.STORIES.get(0).getId());
		}
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.noFeedWelcomeMsgTitle));
			alertDialog.setMessage(getString(R.string.noFeedWelcomeMsg));
			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setIcon(R.drawable.menu_mural);
			alertDialog.show();
		}
	}

	public boolean isOnline() {
		// Counts a network that is still connecting as online. When there is no active network,
		// this returns false.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Shown by the favorite toggle when isOnline reports no connection.
	 */
	public void featureNotAvailableOfflineMessage() {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle("Fastories");
		alertDialog.setMessage("You need to be online to be able to use this feature!");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setIcon(R.drawable.f_logo);
		alertDialog.show();
	}

}
