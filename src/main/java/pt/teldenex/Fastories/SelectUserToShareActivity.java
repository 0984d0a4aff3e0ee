/*
 * Shows a user's followers as a paged, name-sorted list with a search box, and shares a story with
 * whichever follower is picked. onCreate reads the story and user ids from the intent and starts
 * GetUserFollowersTask, whose rows are appended to followersList and passed to setFollowers, which
 * rebuilds both adapters. Reaching the bottom of the list raises the page counter and starts
 * another fetch, guarded by is_loading_more. Picking a row in the list or the search dropdown
 * opens a message dialog whose share button runs ShareStoryTask, and a successful share closes the
 * activity.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class SelectUserToShareActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private ListView main_list;
	private AutoCompleteTextView autocomplete_text_view;
	private LinearLayout no_followers_message;
	private ImageDownloader imageManager;

	/**
	 * Replaced by a new task for each page, since an AsyncTask instance can only be executed once.
	 */
	private GetUserFollowersTask getUserFollowersTask;
	private ShareStoryTask ShareStoryTask_2;
	private int user_id;
	private int story_to_share_id;

	/**
	 * First visible row saved before the adapters are rebuilt, so the list can be returned to that
	 * row afterwards.
	 */
	private int listIndexPosition = 0;
	/**
	 * One-based page sent to the server; onScroll raises it before each extra fetch, and
	 * doInBackground reads it when it runs.
	 */
	public int SHARE_FOLLOWERS_LIST_PAGE = 1; //Actual page
	public int FOLLOWERS_LIST_PROFILE_PER_PAGE = 16; //Followers per page
	/**
	 * Holds every follower loaded so far across all pages; each page's rows are appended here and
	 * the whole list is sorted again.
	 */
	private ArrayList<User> followersList;
	/**
	 * Set by onScroll when a fetch starts and cleared in onPostExecute, so only one page request
	 * is in flight at a time.
	 */
	private Boolean is_loading_more = false; //Verify loading	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user_to_share);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		// The title view is looked up through the platform's own resource id; the lookup can fail
		// and return no view, hence the null check before resizing it.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView yourTextView = (TextView) findViewById(titleId);
		if(yourTextView!=null){
			yourTextView.setTextSize(12);
		}
		getSupportActionBar().setTitle(getString(R.string.share_with_user));

		findViewById(R.id.activity_select_user_to_share_main_panel).requestFocus();
		main_list = (ListView) findViewById(R.id.activity_select_user_to_share_items);
		main_list.setOnScrollListener(this);
		no_followers_message = (LinearLayout)findViewById(R.id.no_followers_results_to_share);
		no_followers_message.setVisibility(View.GONE);
		autocomplete_text_view = (AutoCompleteTextView) findViewById(R.id.activity_select_user_to_share_items_search_text_box);
		imageManager = new ImageDownloader();

		Bundle bundle = getIntent().getExtras();
		// Both ids fall back to 0 when the extra is missing.
		story_to_share_id = bundle.getInt("story_to_share_id", 0);
		user_id = bundle.getInt("user_id", 0);
		followersList = new ArrayList<User>();

		getUserFollowersTask = new GetUserFollowersTask();
		getUserFollowersTask.execute(user_id);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {}

	/**
	 * Shared by the follower list and the search dropdown, so it checks which adapter type backs
	 * the clicked view and reads the user from that adapter.
	 */
	private AdapterView.OnItemClickListener UserClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			if (listView.getAdapter() instanceof SelectUserToShareActivity.UserAdapter) {
				createMessageDialog(((UserAdapter)listView.getAdapter()).getItem(position));
				Log.d("Fastories", "Selected: " + ((UserAdapter)listView.getAdapter()).getItem(position));
			} else if (listView.getAdapter() instanceof SelectUserToShareActivity.UserFilterAdapter) {
				createMessageDialog(((UserFilterAdapter)listView.getAdapter()).getItem(position));
				Log.d("Fastories", "Selected: " + ((UserFilterAdapter)listView.getAdapter()).getItem(position));
			}				
		};
	
	};

	/**
	 * Sorts the list in place by name, ignoring case, so each newly loaded page is merged into
	 * alphabetical order rather than added at the end. New adapters are made on every call.
	 */
	private void setFollowers(ArrayList<User> users) {
		Collections.sort(users, new Comparator<User>() {
			public int compare(User s1, User s2) {
				return s1.getName().compareToIgnoreCase(s2.getName());
			}
		});

		UserAdapter adapter = new UserAdapter(this, R.layout.search_result_row, users);
		// The search adapter gets its own shallow copy, so the list it filters is separate from
		// the one shown in the main list.
		UserFilterAdapter adapterFilter = new UserFilterAdapter(this, R.layout.search_result_row, (ArrayList<User>) users.clone());
		main_list.setAdapter(adapter);
		autocomplete_text_view.setAdapter(adapterFilter);
		autocomplete_text_view.setOnItemClickListener(UserClick);
		main_list.setOnItemClickListener(UserClick);

	}

	private void createMessageDialog(final User selected_user) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.share_story_with) + " " + selected_user.getName());

		// Set an EditText view to get user input
		alert.setMessage(getString(R.string.message));
		final EditText input = new EditText(this);
		alert.setView(input);

		// On confirm, records an analytics event for the story, then sends the typed message
		// (possibly empty) with the current user's token to the chosen follower.
		alert.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Track the share and send the story
				EasyTracker easyTracker = EasyTracker.getInstance(SelectUserToShareActivity.this); 
				if (easyTracker != null) {
					easyTracker.send(MapBuilder.createEvent("Fastory", "Shared on fastories", "StoryID:"+story_to_share_id, null).build());
				}
				String Message = input.getText().toString();
				Log.d("http://app.example/api.php/1.0", "Message: " + Message);
				ShareStoryTask_2 = new ShareStoryTask(GlobalVars.USER.getToken(),Message);
				// Arguments are positional: story id first, recipient id second, matching the
				// order doInBackground reads them.
				ShareStoryTask_2.execute(story_to_share_id,selected_user.getId());
			}
		});

		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.dismiss();					
			}
		});
		alert.show();
	}

	/**
	 * Backs the search box. items is the list currently shown and is swapped by the filter; backup
	 * stays the full list that every search is run against.
	 */
	private class UserFilterAdapter extends ArrayAdapter<User> implements Filterable {

		private ArrayList<User> items;		
		private ArrayList<User> backup;
		private LayoutInflater inflater;

		private UserFilterAdapter(Context context, int textViewResourceId, ArrayList<User> objects) {			
			super(context, textViewResourceId, objects);
			this.items = objects;
			backup = objects;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {			
			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new holder is made on each call but is replaced by the stored one when a recycled
			// row is passed in, so views are looked up only when a row is first inflated.
			ViewHolder viewHolder = new ViewHolder();
			User us = items.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.search_result_row, parent, false);
				viewHolder.setTextUser((TextView) view.findViewById(R.id.search_result_text));
				viewHolder.setUserPicture((ImageView) view.findViewById(R.id.search_user_or_story_icon));
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}		

			viewHolder.getTextUser().setText(us.getName());	
			if (us.getPhoto() != null) {
				String photoUrl = us.getPhoto();
				// Photo values that already contain that host are used as they are; any other
				// value is treated as a path on the app's server and gets the base address
				// prefixed.
				if (!us.getPhoto().toLowerCase().contains("graph.facebook".toLowerCase())) {
					photoUrl = "http://app.example" + us.getPhoto();
				}
				imageManager.download(photoUrl, viewHolder.getUserPicture(), 100);
			} else {
				viewHolder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
			}

			return view;					
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter(){

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {					
					FilterResults fresult = new FilterResults();

					// A null constraint leaves items unchanged and returns empty results, so
					// publishResults invalidates the view.
					// The matches are built apart here, on the filter's thread, and shown by
					// publishResults on the UI thread.
					if(constraint!=null){
						ArrayList<User> matches = new ArrayList<User>();
						// Matching is a case-insensitive substring test: typing "AN" becomes "an"
						// and keeps every user whose lowercased name contains "an" anywhere.
						for (User us : backup) {
							String selected = us.getName().toLowerCase(Locale.getDefault());
							String search = constraint.toString().toLowerCase(Locale.getDefault());
							boolean pertence = selected.contains(search);
							if (pertence) {
								matches.add(us);
							}
						}									
						fresult.values = matches;
						fresult.count = matches.size();					
					}					
					return fresult;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// A search with no matches still replaces items with an empty list; the count
					// of 0 then makes the adapter report itself invalidated.
					if (results != null && results.values != null)
						items = (ArrayList<User>) results.values;
					if(results != null && results.count > 0){
						notifyDataSetChanged();			
					}
					else{
						notifyDataSetInvalidated();					
					}	
				}			
			};
			return filter;
		}		

	}

	/**
	 * Backs the main list and shows followersList directly, so it always holds every page loaded
	 * so far.
	 */
	private class UserAdapter extends ArrayAdapter<User> implements Filterable {

		private ArrayList<User> items;
		private LayoutInflater inflater;

		private UserAdapter(Context context, int textViewResourceId, ArrayList<User> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(position);
		}
		

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			User us = items.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.search_result_row, parent, false);
				viewHolder.setTextUser((TextView) view.findViewById(R.id.search_result_text));
				viewHolder.setUserPicture((ImageView) view.findViewById(R.id.search_user_or_story_icon));
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}				

			viewHolder.getTextUser().setText(us.getName());	
			if (us.getPhoto() != null) {
				String photoUrl = us.getPhoto();
				if (!us.getPhoto().toLowerCase().contains("graph.facebook".toLowerCase())) {
					photoUrl = "http://app.example" + us.getPhoto();
				}
				imageManager.download(photoUrl, viewHolder.getUserPicture(), 100);
			} else {
				viewHolder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
			}

			return view;	
		}

	}

	/**
	 * Fetches one page of followers for the user id passed to execute, showing a progress dialog
	 * while it runs.
	 */
	private class GetUserFollowersTask extends AsyncTask<Integer, Void, ArrayList<User>> {
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(SelectUserToShareActivity.this, null, getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog stops the fetch and also closes the activity.
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}	

		@Override
		protected ArrayList<User> doInBackground(Integer... parameters) {
			FastoriesApi api = new FastoriesApi();
			return api.getUserFollowersPager(parameters[0],SHARE_FOLLOWERS_LIST_PAGE,FOLLOWERS_LIST_PROFILE_PER_PAGE);
		}

		@Override
		protected void onPostExecute(ArrayList<User> result) {
			Log.i("Fastories", "Total: " + (result != null ? result.size() : 0));
			// Cleared before anything else so a later scroll to the bottom can request the next
			// page.
			is_loading_more = false;
			listIndexPosition = main_list.getFirstVisiblePosition();
			if(result!=null && result.size()!=0){
				main_list.setVisibility(View.VISIBLE);
				no_followers_message.setVisibility(View.GONE);
				for (int i = 0; i < result.size(); i++) {
					followersList.add(result.get(i));
				}

				setFollowers(followersList); //Populate followers list view
				main_list.setSelectionFromTop(listIndexPosition, 0);
			}else if(followersList.isEmpty()){
				main_list.setVisibility(View.GONE);
				no_followers_message.setVisibility(View.VISIBLE);
			}

			if (MyDialog != null) {
				MyDialog.dismiss();
			}		
		}
	}


	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}

	/**
	 * Asks for the next page once the last row is on screen, the list is longer than the screen,
	 * fewer followers are held than the global total, and no fetch is running. Example: first 8,
	 * visible 8, total 16 gives lastInScreen 16, equal to total, so with 16 held and a larger
	 * total, page 2 is requested.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((totalItemCount > visibleItemCount) && (followersList.size() < GlobalVars.FOLLOWERS_LIST_TOTAL_RESULTS) && (lastInScreen == totalItemCount) && (totalItemCount > 0) && (!is_loading_more)) {
			Log.i("Fastories", "Load More");
			is_loading_more = true;
			SHARE_FOLLOWERS_LIST_PAGE++;
			getUserFollowersTask = new GetUserFollowersTask();
			getUserFollowersTask.execute(user_id);
		}
	}

	/**
	 * Sends the story, recipient and message to the server and reports whether the share worked.
	 */
	private class ShareStoryTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog MyDialog;
		private String user_token;
		private String message;

		public ShareStoryTask(String token, String message) {
			this.user_token = token;
			this.message = message;			
		}

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(SelectUserToShareActivity.this, null, getString(R.string.sharing_history), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
		}

		@Override
		protected Boolean doInBackground(Integer... parameters) {
			FastoriesApi api = new FastoriesApi();
			return api.shareStoryWithUser(user_token,parameters[0],parameters[1],message);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("Fastories", "ShareStoryTask: " + result);
			if (MyDialog != null) {
				MyDialog.dismiss();
			}
			// On success the activity closes; on failure an alert is shown and the activity stays
			// open, so the user can pick a follower and share again.
			if(result){
				Toast.makeText(SelectUserToShareActivity.this, getString(R.string.story_shared_successfully), Toast.LENGTH_SHORT).show();
				finish();
			}else{
				GlobalVars.createAlert(SelectUserToShareActivity.this, getString(R.string.share_with_user),getString(R.string.story_share_error));
			}
		}
	}

}
