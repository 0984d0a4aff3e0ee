/*
 * Shows a paged list of the users who follow a given user, and lets the viewer follow or unfollow
 * each one from its row. onCreate reads the user id from the intent and starts
 * GetUserFollowersTask for page 1. Each finished task appends its page to followers_list, rebuilds
 * the adapter over that list and restores the scroll position. onScroll asks for the next page
 * once the last row is visible, guarded by is_loading_more. The follow and unfollow listeners
 * store the tapped button in clickedButton, and the matching task updates that button and the
 * row's User when it finishes.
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

/** ====================================================
* Shows the followers list of a user
* ==================================================== */
public class FollowersListActivity extends SherlockFragmentActivity  implements AbsListView.OnScrollListener {
	
	/**
	 * Backs every page load, and the activity listens to its scrolling to fetch more pages.
	 */
	private ListView main_list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_followers);
		// The up arrow this enables is handled in onOptionsItemSelected, which closes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		
		// attempt to set title small
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, and findViewById then returns
        // null, so the size change is simply skipped.
        TextView title = (TextView) findViewById(actionBarTitleId);
        if (title != null) {
            title.setTextSize(12);
        }
		
		this.imageManager = new ImageDownloader();
		
		// list that contains the followers
		this.main_list = (ListView) findViewById(R.id.activity_followers_list);
		// The activity is its own scroll listener so that onScroll can start the next page load.
		this.main_list.setOnScrollListener(this);
		
		// message shown when the user has no followers
		this.no_followers_message = (LinearLayout) findViewById(R.id.no_followers_results_for_user);
		// Hidden until a first load comes back null or empty.
		this.no_followers_message.setVisibility(View.GONE);
		
		Bundle extras = getIntent().getExtras();
		// Defaults to 0 when the extra is absent; only a positive id starts a load and sets the
		// title, so with 0 nothing is fetched.
		this.user_id = extras.getInt("user_id",0);
		if(this.user_id > 0){
			this.getUserFollowersTask = new GetUserFollowersTask();
			this.getUserFollowersTask.execute(this.user_id);
			
			// set the title of the page
			getSupportActionBar().setTitle(getString(R.string.followers_of).toUpperCase() + " " + extras.getString("user_name").toUpperCase());
		}
		
		// track page view with google analytics
		EasyTracker easyTracker = EasyTracker.getInstance( this );
		if ( easyTracker != null ) {
			easyTracker.send( MapBuilder.createEvent("View Page", "Followers", "UserID:" + this.user_id, null).build());
		}
		
		// Created after execute is called, yet still in time, because onPostExecute runs on the
		// main thread and so only after onCreate returns.
		this.followers_list = new ArrayList<User>();
	}
	
	
	private int user_id = 0;
	/**
	 * First visible row saved before a new adapter is set, so the list can return to where the
	 * user was instead of jumping to the top.
	 */
	private int listIndexPosition = 0;
	private LinearLayout no_followers_message;
	/**
	 * Holds every page loaded so far; the adapter is built on this same list, so appends and
	 * follow-state changes show up when rows are redrawn.
	 */
	private ArrayList<User> followers_list; 
	private GetUserFollowersTask getUserFollowersTask;
	
	/**
	 * Page number sent with each request, starting at 1 and raised by onScroll before each further
	 * load; each page asks for 16 users.
	 */
	public int FOLLOWERS_LIST_PROFILE_PAGE = 1;
	public int FOLLOWERS_LIST_PROFILE_PER_PAGE = 16;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag_return = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			flag_return = true;
			break;
		default:
			flag_return = super.onOptionsItemSelected(item);
		}
		return flag_return;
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

	/** ************************************************************* */
	/** Class to get user list for followers *. */
	/** ************************************************************* */
	private class GetUserFollowersTask extends AsyncTask<Integer, Void, ArrayList<User>> {
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog shown for the whole fetch.
			this.MyDialog = ProgressDialog.show(FollowersListActivity.this, null, FollowersListActivity.this.getString(R.string.loading), true);
			this.MyDialog.setCancelable(true);
			this.MyDialog.setCanceledOnTouchOutside(false);
			this.MyDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the task means onPostExecute will not run, and the activity
					// closes rather than showing an empty list.
					cancel(true);
					FollowersListActivity.this.finish();
				}
			});
		}

		@Override
		protected ArrayList<User> doInBackground(Integer... params) {
			FastoriesApi fastoriesApi = new FastoriesApi();
			// Reads the page field when the task runs, so it fetches the page onScroll has just
			// raised.
			return fastoriesApi.getUserFollowersPager(params[0], FOLLOWERS_LIST_PROFILE_PAGE, FOLLOWERS_LIST_PROFILE_PER_PAGE);
		}

		@Override
		protected void onPostExecute(ArrayList<User> followersList) {
			Log.i("Fastories", "Total: " + (followersList != null ? followersList.size() : 0));
			// Cleared first so that onScroll may request the next page, whatever this page
			// returned.
			is_loading_more = false;
			listIndexPosition = main_list.getFirstVisiblePosition();
			// A null or empty first page hides the list and shows the no-followers message.
			if(followersList!=null && followersList.size() != 0){
				main_list.setVisibility(View.VISIBLE);
				no_followers_message.setVisibility(View.GONE); 
				
				// Appends to the shared list rather than replacing it, so earlier pages stay
				// visible.
				for(int i = 0; i < followersList.size(); i++){
					followers_list.add(followersList.get(i));
				}
				UserAdapter myAdapter;
				
				// A fresh adapter is built for each page over the same growing list, which is why
				// the scroll position is restored below.
				myAdapter = new UserAdapter(FollowersListActivity.this, R.layout.user_row, followers_list);

				main_list.setAdapter(myAdapter);
			}else if(followers_list.isEmpty()){
				main_list.setVisibility(View.GONE);
				no_followers_message.setVisibility(View.VISIBLE); 
			}
			
			main_list.setSelectionFromTop(listIndexPosition, 0);
			
			if(this.MyDialog != null){
				this.MyDialog.dismiss();
			}
		}
	}
	
	
	/** ************************************************************* */
	/** Class to show users list of followers *. */
	/** ************************************************************* */
	private class UserAdapter extends ArrayAdapter<User> {

		private ArrayList<User> items;
		private LayoutInflater inflater;

		/**
		 * Keeps a reference to the activity's list, not a copy, so getCount and getItem follow
		 * later appends.
		 */
		private UserAdapter(Context context, int textViewResourceId, ArrayList<User> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return this.items.size();
		}

		// custom object
		public User getItem(int position) {
			return this.items.get(position);
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			// This new holder is used only for a freshly inflated row; a recycled row swaps in the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			
			User storyRow = this.items.get(position);
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.user_row, parent, false);
				holder.setTextUser((TextView) convertView.findViewById(R.id.user_row_main_panel_user_name));
				holder.setUserPicture((ImageView) convertView.findViewById(R.id.user_row_main_panel_photo));
				holder.setUserFollowButton((Button) convertView.findViewById(R.id.user_row_follow_button));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.getTextUser().setText(storyRow.getName());
			// The user id in the tag is what openUserProfile reads to know which profile to open.
			holder.getTextUser().setTag(storyRow.getId());
			holder.getTextUser().setOnClickListener(openUserProfile);
	
			// if is viewer check if is followed by viewer to know if show follow button or not
			if((GlobalVars.USER).getId() == (storyRow.getId())){
				holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invisible));
				// Cleared because a recycled row may still carry a follow or unfollow listener
				// from another user.
				holder.getUserFollowButton().setOnClickListener(null);
			}else{
			
				if(storyRow.isFollowedByViewer()){
					holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_unfollow));
					// The follow tasks later read this id back from clickedButton to find the
					// matching User.
					holder.getUserFollowButton().setTag(storyRow.getId());
					holder.getUserFollowButton().setOnClickListener(unfollowButtonClick);
				}else{
					holder.getUserFollowButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow));
					holder.getUserFollowButton().setTag(storyRow.getId());
					holder.getUserFollowButton().setOnClickListener(followButtonClick);
				}
			}
			
			if(storyRow.getPhoto() != null){
				
				String photoURL = storyRow.getPhoto();
				// relative photo paths are served by the website
				if(!storyRow.getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))
					photoURL = "http://storyhost.example" + storyRow.getPhoto();
					
				imageManager.download(photoURL, holder.getUserPicture(),100);
			}else{
				holder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
			}
			
			return convertView;
		}

	}
	
	
	private ImageDownloader imageManager;
	
	
	private View.OnClickListener openUserProfile = new View.OnClickListener() {
		public void onClick(View v) {
			// open user profile
			int user_id = (Integer) v.getTag();
			Intent myIntent = new Intent(FollowersListActivity.this, UserDetailsActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("user_id", user_id);
			
			myIntent.putExtras(extras);
			startActivity(myIntent);
			
		}
	};
	
	/**
	 * Shared between the click listeners and the follow tasks: the last button tapped is the one
	 * updated when a task finishes.
	 */
	private Button clickedButton;
	
	private View.OnClickListener followButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Because the task's dialog cannot be cancelled, no other button can be tapped until
			// this task finishes and clickedButton is read.
			clickedButton = (Button) v;
			// follow user
			int userId = (Integer) v.getTag();
			new startFollowingUserTask().execute(userId);			
		}
	};
	
	private View.OnClickListener unfollowButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			clickedButton = (Button) v;
			// unfollow user
			int userId = (Integer) v.getTag();
			new stopFollowingUserTask().execute(userId);			
		}
	};
	
	private class startFollowingUserTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			this.MyDialog = ProgressDialog.show(
					FollowersListActivity.this, 
					null, 
					FollowersListActivity.this.getString(R.string.adding_user),
					true);
			// Modal and not cancellable, so one follow request finishes before another can start.
			this.MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi fastoriesApi = new FastoriesApi();
			return fastoriesApi.followUser(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(Boolean taskResult) {
			if (this.MyDialog != null) {
				this.MyDialog.dismiss();
			}
			if(taskResult){
				// follow successfully 
				Toast toast = Toast.makeText(FollowersListActivity.this,getString(R.string.following_user),Toast.LENGTH_SHORT);
				toast.show();
				
				// Swapping the drawable and listener turns the same button into an unfollow button
				// without redrawing the list.
				clickedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_unfollow));
				clickedButton.setOnClickListener(unfollowButtonClick);
				// The row's user keeps the new state for when the row is drawn again.
				for (User us : followers_list) if (us.getId() == (Integer) clickedButton.getTag()) us.setFollowedByViewer(true);
			}else{
				Toast toast = Toast.makeText(FollowersListActivity.this,getString(R.string.error_occurred),Toast.LENGTH_SHORT);
				toast.show();				
			}
		}
	}
	
	private class stopFollowingUserTask extends AsyncTask<Integer, Void, Boolean> {
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {
			this.MyDialog = ProgressDialog.show(FollowersListActivity.this, null, FollowersListActivity.this.getString(R.string.removing_user), true);
			// Not cancellable, for the same reason as in the follow task.
			this.MyDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi fastoriesApi = new FastoriesApi();
			return fastoriesApi.followUser(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(Boolean taskResult) {
			if (this.MyDialog != null) {
				this.MyDialog.dismiss();
			}
			if(taskResult){
				// unfollow successfully 
				Toast toast = Toast.makeText(FollowersListActivity.this,getString(R.string.unfollowing_user),Toast.LENGTH_SHORT);
				toast.show();
				
				clickedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow));
				clickedButton.setOnClickListener(followButtonClick);
				// Mirrors the follow task: the row's User is marked as not followed so a redrawn
				// row shows the follow button.
				for (User us : followers_list) if (us.getId() == (Integer) clickedButton.getTag()) us.setFollowedByViewer(false);
			}else{
				Toast toast = Toast.makeText(FollowersListActivity.this,getString(R.string.error_occurred),Toast.LENGTH_SHORT);
				toast.show();				
			}
		}
	}
	
	

	// flag that prevents loading another page of followers while one is loading
	private Boolean is_loading_more = false;	
	
	/**
	 * Left empty; the interface requires it, and paging is driven from onScroll alone.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	        
	    }
	 
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    	
	    	/* when the user comes to the last position of the list load more followers */
	    	int startPosition = firstVisibleItem + visibleItemCount;
	    	
	    	
	    	// load the next page while there are followers left to load
	    	if((totalItemCount > visibleItemCount) && this.followers_list.size()  < GlobalVars.FOLLOWERS_LIST_TOTAL_RESULTS && startPosition == totalItemCount && totalItemCount > 0 && !this.is_loading_more){
	    		// Example: with 16 rows loaded, 6 visible and the first visible at 10, 10 + 6 = 16
	    		// equals the total; if fewer than FOLLOWERS_LIST_TOTAL_RESULTS users are loaded
	    		// and no load is running, page 2 is requested. The check totalItemCount >
	    		// visibleItemCount keeps a list that fits on screen from paging.
	    		Log.i("Fastories", "Load More");
	    		// Set before starting the task so that further scroll events cannot start a
	    		// duplicate load of the same page.
	    		this.is_loading_more = true;
	    		this.FOLLOWERS_LIST_PROFILE_PAGE = this.FOLLOWERS_LIST_PROFILE_PAGE + 1;
	    		this.getUserFollowersTask = new GetUserFollowersTask();
				this.getUserFollowersTask.execute(this.user_id);
	    	}
	    }
 
}
