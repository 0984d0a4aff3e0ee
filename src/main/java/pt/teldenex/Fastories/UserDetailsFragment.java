/*
 * Shows one user's profile header and a paged list of that user's stories inside a host activity.
 * onCreate picks the user id, and each onResume resets paging and starts getUserProfileInfoTask,
 * whose result fills the header through setUserDetails and then starts getUserFastoriesListTask
 * for page one. onScroll advances FASTORIES_LIST_PROFILE_PAGE and starts the same list task when
 * the last row comes on screen, with is_loading_more keeping two page loads from overlapping.
 * Title and menu changes go to the host through UserDetailsCallbacks, while follow, unfollow,
 * block and unblock each run as a background task.
 */
package pt.teldenex.Fastories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.StoryListItem;
import pt.teldenex.Fastories.classes.UserProfile;
import pt.teldenex.Fastories.tasks.FollowUserTask;
import pt.teldenex.Fastories.tasks.GetUserDetailsTask;
import pt.teldenex.Fastories.tasks.UnfollowUserTask;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class UserDetailsFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Shared no-op implementation that mCallbacks starts with, so calls such as loadDefaultMenu in
	 * onDetach need no null check when the host activity does not implement UserDetailsCallbacks.
	 */
	private static UserDetailsCallbacks userDetailsCallbacks = new UserDetailsCallbacks() {

		@Override
		public void exit() {

		}

		@Override
		public void setTitle(String title) {

		}

		@Override
		public void setBlockMenuTitle(String title) {

		}

		@Override
		public void loadUserMenu() {

		}

		@Override
		public void loadDefaultMenu() {

		}

		@Override
		public void enableBlockMenu() {

		}
	};
	/**
	 * Null until the first profile arrives in setUserDetails; the click listeners and
	 * StoryAdapter.getView read it afterwards.
	 */
	private UserProfile user_profile;
	/**
	 * Shared by both loading tasks: the profile task creates it, and the list task dismisses
	 * whichever dialog is current when a page finishes.
	 */
	public ProgressDialog LoadingDialog;
	private ImageView user_picture;
	private GetUserDetailsTask task;
	private Button follow_button;
	private BlockUserTask blockUserTask;
	private UnblockUserTask unblockUserTask;

	/**
	 * Runs BlockUserTask for the given id; on success that task reloads details for
	 * selected_user_id, not for the id passed here.
	 */
	public void blockUser(int user_id) {
		blockUserTask = new BlockUserTask();
		blockUserTask.execute(user_id);
	}

	public void unblockUser(int user_id) {
		unblockUserTask = new UnblockUserTask();
		unblockUserTask.execute(user_id);
	}

	private Activity attatched_activity;
	private FollowUserTask followTask;
	private UnfollowUserTask unfollowTask;
	/**
	 * Replaced in onAttach only when the host implements UserDetailsCallbacks; otherwise it stays
	 * the no-op instance.
	 */
	private UserDetailsCallbacks mCallbacks = userDetailsCallbacks;
	/**
	 * Zero means no user was given; onCreate calls exit for any value of zero or below.
	 */
	private int selected_user_id = 0;
	private LinearLayout no_results_message;;
	/**
	 * Taken from the "start_following" argument and cleared the first time setUserDetails acts on
	 * it, so a later profile reload does not follow again.
	 */
	private boolean action_to_follow = false;
	// Map datas
	private ArrayList<StoryListItem> listItems;
	// A reference to the locally defined ListView
	private ListView stories_list;
	// Paging of the user's story list
	public int FASTORIES_LIST_PROFILE_PAGE = 1;
	/**
	 * Page size sent with every request, paired with FASTORIES_LIST_PROFILE_PAGE, which is
	 * one-based, raised before a later page loads and lowered again when that load is cancelled or
	 * fails, so the same page is asked for next time.
	 */
	public int FASTORIES_LIST_PROFILE_PER_PAGE = 10;
	/**
	 * True from the moment onScroll starts a later page until that page's onPostExecute; it also
	 * decides whether the list task shows its own loading dialog.
	 */
	private Boolean is_loading_more = false;
	/**
	 * First visible row saved before the adapter is rebuilt, so the list can be scrolled back to
	 * the same spot.
	 */
	private int listIndexPosition = 0;
	private View rootView;
	private ImageDownloader imageManager;
	private getUserFastoriesListTask getUserFastoriesList;
	private getUserProfileInfoTask userProfileInfoTask;

	public interface UserDetailsCallbacks {
		void exit();

		void setTitle(String title);

		void setBlockMenuTitle(String title);

		void loadUserMenu();

		void loadDefaultMenu();

		void enableBlockMenu();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a host that implements the interface replaces the no-op callbacks;
		// attatched_activity is stored either way for dialogs, toasts and intents.
		if (activity instanceof UserDetailsCallbacks) {
			mCallbacks = (UserDetailsCallbacks) activity;
		}
		attatched_activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Hands the menu back to its default state when this fragment leaves the host.
		mCallbacks.loadDefaultMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved "user_id" wins over the arguments; getArguments() is also read unconditionally
		// below, so the fragment must be created with an arguments Bundle.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("user_id")) {
			selected_user_id = savedInstanceState.getInt("user_id");
		} else if (getArguments().containsKey("user_id")) {
			selected_user_id = getArguments().getInt("user_id");
		}
		if (selected_user_id <= 0) {
			// exit() is only signalled here; the rest of onCreate still runs, so the host is
			// expected to close this fragment.
			mCallbacks.exit();
		}
		imageManager = new ImageDownloader();
		action_to_follow = getArguments().getBoolean("start_following", false);
		listItems = new ArrayList<StoryListItem>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_user_details,
				container, false);

		stories_list = (ListView) rootView
				.findViewById(R.id.activity_user_details_stories_list);

		stories_list.setOnScrollListener(this);

		no_results_message = (LinearLayout) rootView
				.findViewById(R.id.no_fastories_results_for_user);
		no_results_message.setVisibility(View.GONE);

		follow_button = (Button) rootView
				.findViewById(R.id.activity_user_details_follow_button);
		user_picture = (ImageView) rootView
				.findViewById(R.id.activity_user_details_profile_photo);

		// The logged-in user's own profile gets no follow button; GlobalVars.USER must already be
		// set when the view is built.
		if (selected_user_id == GlobalVars.USER.getId()) {
			follow_button.setVisibility(View.INVISIBLE);
		}

		return this.rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clear if there are already items
		if (listItems != null) {
			// Emptied on every resume so the reload of page one does not append a second copy of
			// stories already shown.
			listItems.clear();
			if (stories_list.getAdapter() != null)
				((StoryAdapter) stories_list.getAdapter()).notifyDataSetChanged();
		}
		// Paging starts again from page one, and any flag left by an interrupted later load is
		// cleared so onScroll can trigger again.
		FASTORIES_LIST_PROFILE_PAGE = 1;
		is_loading_more = false;
		userProfileInfoTask = new getUserProfileInfoTask();
		userProfileInfoTask
				.execute(Integer.valueOf((selected_user_id)));
	}

	public void setUserDetails(final UserProfile us) {

		// The user menu is loaded only when the host is a StoryListActivity; other hosts keep
		// whatever menu they have.
		if (attatched_activity instanceof StoryListActivity) {
			mCallbacks.loadUserMenu();
		}
		user_profile = us;
		// GA Custom Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("View Page", /* Event category */
					"Profile", /* Event Action */
					us.getName(), /* Event label */
					null) /* Event value */
					.build());
		}

		mCallbacks.setTitle(this.getString(R.string.profile_of) + " "
				+ us.getName());
		// The block menu title shows the opposite of the current state, so a user already blocked
		// by me gets the unblock title.
		if (us.get_blocked_by_me()) {
			mCallbacks.setBlockMenuTitle(getString(R.string.unblock_user));
		} else {
			mCallbacks.setBlockMenuTitle(getString(R.string.block_user));
		}
		mCallbacks.enableBlockMenu();

		// Four cases: own profile hides the button; followed but unapproved shows a pending button
		// that cannot be clicked; followed shows unfollow; not followed shows follow.
		if (us.getId() == GlobalVars.USER.getId()) {
			follow_button.setVisibility(View.INVISIBLE);
		} else {

			// Followed
			if (us.get_followed_by_me()) {
				// Followed but unnaproved
				if (us.get_followed_by_me_unapproved()) {
					follow_button.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_pending));
					follow_button.setOnClickListener(null);
					follow_button.setClickable(false);

				} else {
					follow_button.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_unfollow));
					follow_button.setOnClickListener(unfollowButtonClick);

				}
			} else { // Not followed
				follow_button.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_follow));
				follow_button.setOnClickListener(followButtonClick);
				if (action_to_follow) {
					// Cleared before starting the task, so a reload from onResume or after a block
					// does not send a second follow request.
					action_to_follow = false;
					followTask = new FollowUserTask(attatched_activity,
							follow_button, GlobalVars.USER.getToken(),
							selected_user_id);
					followTask.execute(user_profile.getId());
				}
			}
		}

		TextView user_name = (TextView) rootView
				.findViewById(R.id.activity_user_details_profile_user_name);
		user_name.setText(us.getName());

		TextView followers = (TextView) rootView
				.findViewById(R.id.activity_user_details_profile_followers);
		followers.setText(String.valueOf(us.get_nb_readers()));

		TextView following = (TextView) rootView
				.findViewById(R.id.activity_user_details_profile_following);
		following.setText(String.valueOf(us.get_nb_writers()));

		if (us.getSmallPhoto() != null) {
			String photoUrl = us.getSmallPhoto();

			// Photo URLs that point at graph.facebook are used as given; any other value is
			// treated as a path and prefixed with the fixed photo host.
			if (!us.getSmallPhoto().toLowerCase()
					.contains("graph.facebook".toLowerCase())) {
				photoUrl = "http://photos.example" + us.getSmallPhoto();
			}

			imageManager.download(photoUrl, user_picture);
		} else {
			user_picture.setImageResource(R.drawable.ic_no_photo);
		}

		LinearLayout followers_panel = (LinearLayout) rootView
				.findViewById(R.id.activity_user_details_profile_followers_panel);

		followers_panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With at least one follower the followers list opens for this user; with none, a
				// dialog explains why, worded for my own profile or for someone else's.
				if (us.get_nb_readers() > 0) {
					Intent it = new Intent(attatched_activity,
							FollowersListActivity.class);
					Bundle bu = new Bundle();
					bu.putInt("user_id", us.getId());
					bu.putString("user_name", us.getName());
					it.putExtras(bu);
					startActivity(it);
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());

					// Setting Dialog Title
					alertDialog.setTitle("Fastories");

					// Setting Dialog Message

					if (us.getId() == GlobalVars.USER.getId()) {
						alertDialog
								.setMessage(getString(R.string.no_followers));
					} else {
						alertDialog
								.setMessage(getString(R.string.user_have_no_followers));
					}

					// Setting OK Button
					alertDialog.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

					// Showing Alert Message
					alertDialog.setIcon(R.drawable.menu_mural);
					alertDialog.show();
				}
			}
		});

		LinearLayout following_panel = (LinearLayout) rootView
				.findViewById(R.id.activity_user_details_profile_following_panel);

		following_panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same rule as the followers panel: the following list opens only when the count
				// is above zero.
				if (us.get_nb_writers() > 0) {
					Intent it = new Intent(attatched_activity,
							FollowingListActivity.class);
					Bundle bu = new Bundle();
					bu.putInt("user_id", us.getId());
					bu.putString("user_name", us.getName());
					it.putExtras(bu);
					startActivity(it);
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());

					// Setting Dialog Title
					alertDialog.setTitle("Fastories");

					// Setting Dialog Message

					if (us.getId() == GlobalVars.USER.getId()) {
						alertDialog
								.setMessage(getString(R.string.not_following_anyone));
					} else {
						alertDialog
								.setMessage(getString(R.string.user_not_following_anyone));
					}

					// Setting OK Button
					alertDialog.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

					// Showing Alert Message
					alertDialog.setIcon(R.drawable.menu_mural);
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Get data object associated with the clicked item
		StoryAdapter adapter = (StoryAdapter) parent.getAdapter();
		// The adapter's getItem reads the shared listItems, so position maps directly to the story
		// shown in that row.
		int item_id = (adapter).getItem(position).getId();
		// Create a new Intent.
		Intent detailIntent = new Intent(attatched_activity,
				StoryDetailActivity.class);
		// Pass the article ID to the StoryDetailActivity so it can fetch the
		// article
		detailIntent.putExtra("item_id", item_id);
		// The story id goes out as the "item_id" extra, the key StoryDetailActivity is given here.
		startActivity(detailIntent);
	}

	/************************** EVENTS *************************/

	private View.OnClickListener followButtonClick = new View.OnClickListener() {

		// Logs an analytics event named after the profile, then starts FollowUserTask with the
		// activity, the button, the session token and selected_user_id, passing the profile id to
		// execute.
		@Override
		public void onClick(View v) {
			// GA Custom Tracking
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("User", /* Event category */
						"follow", /* Event Action */
						user_profile.getName(), /* Event label */
						null) /* Event value */
						.build());
			}
			// follow task
			followTask = new FollowUserTask(attatched_activity, follow_button,
					GlobalVars.USER.getToken(), selected_user_id);
			followTask.execute(user_profile.getId());
		}
	};

	private View.OnClickListener unfollowButtonClick = new View.OnClickListener() {

		// Mirror of the follow click: logs an "unfollow" event and starts UnfollowUserTask with
		// the same arguments.
		@Override
		public void onClick(View v) {
			// GA Custom Tracking
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("User", /* Event category */
						"unfollow", /* Event Action */
						user_profile.getName(), /* Event label */
						null) /* Event value */
						.build());
			}
			// unfollow task
			unfollowTask = new UnfollowUserTask(attatched_activity,
					follow_button, GlobalVars.USER.getToken(), selected_user_id);
			unfollowTask.execute(user_profile.getId());
		}
	};

	private View.OnClickListener UserClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag must be an Integer; getView sets it to selected_user_id on every row's user
			// name, so this opens a new details screen for the same user.
			int user_id = (Integer) v.getTag();

			Intent it = new Intent(attatched_activity,
					UserDetailsActivity.class);
			Bundle bu = new Bundle();
			bu.putInt("user_id", user_id);
			it.putExtras(bu);
			startActivity(it);
		}
	};

	/**
	 * Holds the same list object as listItems, so stories appended by the list task are what
	 * getCount and getItem report.
	 */
	private class StoryAdapter extends ArrayAdapter<StoryListItem> {

		private ArrayList<StoryListItem> items;
		private LayoutInflater inflater;

		private StoryAdapter(Context context, int layoutResourceId,
				ArrayList<StoryListItem> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public StoryListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built only when a row is inflated; recycled rows take the holder
			// stored in their tag.
			ViewHolder viewHolder = new ViewHolder();
			StoryListItem st = items.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.story_list_item_compressed, parent, false);
				viewHolder
						.setTextTitle((TextView) convertView
								.findViewById(R.id.story_list_item_compressed_story_title));
				viewHolder
						.setTextUser((TextView) convertView
								.findViewById(R.id.story_list_item_compressed_user_name));

				viewHolder
						.setTextDate((TextView) convertView
								.findViewById(R.id.story_list_item_compressed_story_date));

				viewHolder
						.setUserPicture((ImageView) convertView
								.findViewById(R.id.story_list_item_compressed_user_photo));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Format Date
			String created_at = st.getUpdated_at();
			// The last colon in the timestamp is removed before parsing with
			// GlobalVars.STORY_DATE_FORMAT; the timestamp must contain a colon, since with none
			// pos is -1 and replace throws before the try below.
			int pos = created_at
					.lastIndexOf(":");
			StringBuilder b = new StringBuilder(created_at);
			b.replace(pos, pos + 1, "");
			created_at = b.toString();
			SimpleDateFormat formatter = new SimpleDateFormat(
					GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
			// A parsed date is shown as a relative phrase from PrettyTime in the default locale;
			// any parse failure hides the date view instead of showing raw text.
			try {
				Date convertedDate = formatter.parse(created_at);
				PrettyTime p = new PrettyTime();
				p.setLocale(Locale.getDefault());
				created_at = p.format(convertedDate);

				viewHolder.getTextDate().setText(created_at);
				viewHolder.getTextDate().setVisibility(View.VISIBLE);
			} catch (Exception e) {
				viewHolder.getTextDate().setVisibility(View.INVISIBLE);
			}

			viewHolder.getTextUser().setText(st.getAuthor_name());
			// Every row belongs to the profile owner, so each user name carries selected_user_id
			// as its tag for UserClickListener.
			viewHolder.getTextUser().setTag(selected_user_id);
			viewHolder.getTextUser().setOnClickListener(UserClickListener);
			viewHolder.getTextTitle().setText(st.getTitle());

			// Rows show the profile owner's photo with the same URL rule as the header; this needs
			// user_profile, which is set before the list task ever runs.
			if (user_profile.getSmallPhoto() != null) {
				String photoUrl = user_profile.getSmallPhoto();

				if (!user_profile
						.getSmallPhoto()
						.toLowerCase()
						.contains(
								"graph.facebook".toLowerCase())) {
					photoUrl = "http://photos.example"
							+ user_profile.getSmallPhoto();

				}
				imageManager.download(photoUrl,
						viewHolder.getUserPicture(), 100);
			} else {
				viewHolder.getUserPicture().setImageResource(
						R.drawable.ic_no_photo);
			}

			return convertView;

		}

	}

	/**
	 * Loads the profile for the given id with the session token; cancelling its dialog calls
	 * cancel(true), and AsyncTask then skips onPostExecute, leaving no profile and no list.
	 */
	private class getUserProfileInfoTask extends
			AsyncTask<Integer, Void, UserProfile> {
		protected UserProfile doInBackground(Integer... Data) {
			FastoriesApi api = new FastoriesApi();
			return api.getProfilePageInfo(Data[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPreExecute() {
			LoadingDialog = ProgressDialog.show(attatched_activity, null,
					getString(R.string.loading), true);
			// This dialog is not dismissed on success; the first page of the list task dismisses
			// it in its onPostExecute.
			LoadingDialog.setCancelable(true);
			LoadingDialog.setCanceledOnTouchOutside(false);
			LoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		protected void onPostExecute(UserProfile userProfile) {

			// A profile that could not be fetched closes the loading dialog and says so.
			if (userProfile == null) {
				LoadingDialog.dismiss();
				Toast.makeText(attatched_activity, attatched_activity.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
				return;
			}
			// setUserDetails needs the fragment attached for its resource lookups, and any
			// exception there is reported as a toast instead of reaching the framework.
			try {
				setUserDetails(userProfile);
				getUserFastoriesList = new getUserFastoriesListTask();
				getUserFastoriesList.execute();
			} catch (Exception e){
				Toast.makeText(attatched_activity,"Activity has been destroyed", Toast.LENGTH_SHORT).show();
			}
			

		}
	}

	/**
	 * Fetches one page of this user's stories with FASTORIES_LIST_PROFILE_PAGE and
	 * FASTORIES_LIST_PROFILE_PER_PAGE and appends it to listItems.
	 */
	private class getUserFastoriesListTask extends
			AsyncTask<Void, Void, ArrayList<StoryListItem>> {
		@Override
		protected void onPreExecute() {
			// Page one runs under the profile task's dialog; only later pages, started from
			// onScroll, open their own.
			if (is_loading_more) {
				LoadingDialog = ProgressDialog.show(attatched_activity, null,
						getString(R.string.loading), true);
				LoadingDialog.setCancelable(true);
				LoadingDialog.setCanceledOnTouchOutside(false);
				LoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel(true);
						// The cancelled page can be asked for again.
						is_loading_more = false;
						FASTORIES_LIST_PROFILE_PAGE--;
					}
				});
			}
		}

		protected ArrayList<StoryListItem> doInBackground(Void... Data) {
			GlobalVars.PAGE = 1;
			FastoriesApi api = new FastoriesApi();

			ArrayList<StoryListItem> stories = api
					.getFastoriesListPager(selected_user_id,
							FASTORIES_LIST_PROFILE_PAGE,
							FASTORIES_LIST_PROFILE_PER_PAGE);

			return stories;
		}

		protected void onPostExecute(ArrayList<StoryListItem> stories) {

			// Cleared first so the next scroll to the bottom can request the following page
			// whatever the outcome.
			is_loading_more = false;
			listIndexPosition = stories_list.getFirstVisiblePosition();

			// When the list is still empty, both a failure and an empty page switch to the
			// no-results message; an empty later page leaves the page counter advanced.
			if (stories == null || stories.size() == 0) {
				// A later page that brings nothing keeps the stories already shown; one that failed
				// is asked for again on the next scroll.
				if (listItems.isEmpty()) {
					stories_list.setVisibility(View.GONE);
					no_results_message.setVisibility(View.VISIBLE);
				}
				else if (stories == null)
					FASTORIES_LIST_PROFILE_PAGE--;
			} else {
				TextView fastoriesTotal = (TextView) rootView
						.findViewById(R.id.activity_user_details_profile_nb_fastories);
				// The story total shown in the header comes from
				// GlobalVars.FASTORIES_LIST_PROFILE_TOTAL_RESULTS, the same value onScroll
				// compares against.
				fastoriesTotal.setText(String
						.valueOf(GlobalVars.FASTORIES_LIST_PROFILE_TOTAL_RESULTS));

				stories_list.setVisibility(View.VISIBLE);
				no_results_message.setVisibility(View.GONE);
				for (int i = 0; i < stories.size(); i++) {
					listItems.add(stories.get(i));
				}

				// A new adapter is built over the whole list on each page; for example page two
				// with ten stories takes listItems from 10 to 20, and setSelectionFromTop then
				// returns to the row saved in listIndexPosition.
				StoryAdapter adapter = new StoryAdapter(attatched_activity,
						R.layout.story_list_item_compressed, listItems);

				stories_list.setAdapter(adapter);
				stories_list.setOnItemClickListener(UserDetailsFragment.this);
				stories_list.setSelectionFromTop(listIndexPosition, 0);
			}
			// Closes whichever loading dialog is current, including the one the profile task
			// opened for page one.
			if (LoadingDialog != null)
				LoadingDialog.dismiss();
		}
	}

	/**
	 * Blocks a user with the session token under a cancellable dialog; on success it shows a toast
	 * and runs GetUserDetailsTask for selected_user_id, otherwise an error alert.
	 */
	private class BlockUserTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog MyDialog;

		protected Boolean doInBackground(Integer... idUser) {

			FastoriesApi api = new FastoriesApi();
			Boolean res = api.blockUser(idUser[0], GlobalVars.USER.getToken());

			return res;
		}

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(attatched_activity, null,
					getString(R.string.blocking_user), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		protected void onPostExecute(Boolean res) {
			if (MyDialog != null)
				MyDialog.dismiss();

			if (res) {
				Toast.makeText(attatched_activity,
						getString(R.string.blocked_user), Toast.LENGTH_SHORT)
						.show();
				// Get UserInfo Again
				task = new GetUserDetailsTask(attatched_activity);
				task.execute(selected_user_id);

			} else {
				GlobalVars.createAlert(attatched_activity,
						getString(R.string.block_user),
						getString(R.string.error_occurred));
			}
		}
	}

	/**
	 * Same flow as BlockUserTask with the unblock call and messages.
	 */
	private class UnblockUserTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog MyDialog;

		protected Boolean doInBackground(Integer... idUser) {

			FastoriesApi api = new FastoriesApi();
			Boolean res = api.unblockUser(idUser[0], GlobalVars.USER.getToken());
			return res;
		}

		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(attatched_activity, null,
					getString(R.string.unblocking_user), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		protected void onPostExecute(Boolean res) {
			if (MyDialog != null)
				MyDialog.dismiss();

			if (res) {
				Toast.makeText(attatched_activity,
						getString(R.string.unblocked_user), Toast.LENGTH_SHORT)
						.show();
				// Get UserInfo Again
				task = new GetUserDetailsTask(attatched_activity);
				task.execute(selected_user_id);

			} else {
				GlobalVars.createAlert(attatched_activity,
						getString(R.string.unblock_user),
						getString(R.string.error_occurred));
			}
		}
	}

	/************************** ON SCROLL METHODS **************************/

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: 10 rows, 6 visible, first visible 4 gives lastInScreen 10 equal to
		// totalItemCount, so with 25 total results, 10 loaded and no load running, page two is
		// requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;

		// Load the next page once the last item is on screen
		if ((totalItemCount > visibleItemCount)
				&& (listItems.size() < GlobalVars.FASTORIES_LIST_PROFILE_TOTAL_RESULTS)
				&& (lastInScreen == totalItemCount) && (totalItemCount > 0)
				&& !is_loading_more) {
			Log.i("Fastories", "Load More");
			// Set before the task starts so the scroll callbacks that follow at once do not start
			// a second load of the same page.
			is_loading_more = true;

			FASTORIES_LIST_PROFILE_PAGE++;
			getUserFastoriesList = new getUserFastoriesListTask();
			getUserFastoriesList.execute();
		}
	}
	
	@Override
	public void onStart() {
        super.onStart();
        // Analytics activity start and stop are paired with this fragment's onStart and onStop.
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());
  }
		
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
  }
}
