/*
 * Runs the main story list screen, with a story detail pane beside the list when the inflated
 * layout contains a detail container. onCreate picks one-pane or two-pane mode and stores a
 * database adapter in GlobalVars. It then either sends a user with no session to the login screen
 * or subscribes the device to that user's push channel. Each onResume acts on a side-menu choice
 * left in GlobalVars, and when online starts a task that merges synced stories into local storage
 * and drops those of unfollowed authors. Fragments call back through the implemented interfaces to
 * open details and profiles, start reports and switch the edit and delete items, which exist only
 * after onCreateOptionsMenu has run in two-pane mode.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.telveto.android.slideout.SlideoutActivity;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.database.FastoriesDatabaseAdapter;
import pt.teldenex.Fastories.tasks.AlertStoryTask;
import pt.teldenex.Fastories.tasks.PerformLogoutTask;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

public class StoryListActivity extends SherlockFragmentActivity implements
		StoryListFragment.Callbacks, ActionBar.OnNavigationListener,
		StoryDetailFragment.Callbacks, SelectEmotionFragment.SelectEmotionCallbacks {

	/**
	 * Set by the fragment callback and also read when the options menu is built, so a value that
	 * arrives before the menu exists still hides edit and delete.
	 */
	private boolean isInOwnProfile = false;
	/**
	 * Share provider of the share item, assigned only in two-pane mode inside onCreateOptionsMenu;
	 * enableShareIntent replaces its intent each time a story is shown.
	 */
	private ShareActionProvider actionProvider;
	/**
	 * Story most recently reported by enableShareIntent; gives the share text and the id used by
	 * the report action.
	 */
	private Story story;
	private MenuItem menu_edit;
	private MenuItem menu_delete;	
	/**
	 * True while onResume is acting on a pending side-menu choice, false otherwise; read from
	 * outside through isNavigating.
	 */
	private boolean is_navigating = false;
	

	/**
	 * True only when the layout has story_detail_container; decides between swapping a detail
	 * fragment in and starting StoryDetailActivity.
	 */
	private boolean mTwoPane;

	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_story_list);
		

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.menu));
		getSupportActionBar().setTitle("");
		
		// Looks up the platform action bar's title view by resource name; when that view is not
		// found, findViewById returns null and the text size is left as it is.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");

		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if (actionBarTextView != null)
			actionBarTextView.setTextSize(12);

		// Two-pane mode is detected from the inflated layout alone; the list then keeps the
		// clicked row marked as activated.
		if (findViewById(R.id.story_detail_container) != null) {
			mTwoPane = true;

			((StoryListFragment) getSupportFragmentManager().findFragmentById(
					R.id.story_list)).setActivateOnItemClick(true);
		}

		// Stored in a static field so other code reaching GlobalVars.dbHelper uses this adapter;
		// every onCreate replaces it.
		FastoriesDatabaseAdapter dbHelper = new FastoriesDatabaseAdapter(this);
		GlobalVars.dbHelper = dbHelper;

		// No user data in the application object means no session: the login screen is started and
		// this activity finishes before any push subscription is made.
		if(((GlobalVars)this.getApplication()).getUserData() == null){
			PerformLogoutTask logout = new PerformLogoutTask(this);
			startActivity(logout.createLoginUserIntent());
			this.finish();
		}
		else {
			Log.i("Fastories","User ID: "+GlobalVars.USER.getId());

			if(isOnline()){
				// Channel is a fixed prefix followed by the user's id, e.g. user 7 gets
				// "fastories_40_7"; pushes on it open StoryListActivity.
				String fastoriesChannel = "fastories_40_"+Integer.toString(GlobalVars.USER.getId());
				PushService.subscribe(this, fastoriesChannel, StoryListActivity.class);
				// Persists the installation record in the background so the UI thread is not
				// blocked.
				ParseInstallation.getCurrentInstallation().saveInBackground();
			}
			PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alertas_ligado", false);

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Each recognised branch clears the static choice before starting its screen, so a later
		// resume does not open it again. An unrecognised non-empty value stays set and marks
		// is_navigating on every resume.
		if(!TextUtils.isEmpty(GlobalVars.SIDE_MENU_ITEM_CLICKED)){
			is_navigating = true;
			if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("MyAccount")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,UserDetailsActivity.class);
				Bundle bu = new Bundle();
				bu.putInt("user_id", GlobalVars.USER.getId());
				it.putExtras(bu);				
				startActivity(it);
			}			
			else if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("Favorites")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,FavoritesActivity.class);
				startActivity(it);
			}
			else if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("Notifications")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,NotificationListActivity.class);
				startActivity(it);
			}
			else if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("Messages")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,MessagesListActivity.class);
				startActivity(it);
			}
			else if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("PendingRequests")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,PendingRequestsActivity.class);
				startActivity(it);
			}
			else if(GlobalVars.SIDE_MENU_ITEM_CLICKED.equals("Settings")){
				GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
				Intent it = new Intent(this,EditUserProfilePreferenceActivity.class);
				Bundle b = new Bundle();
				b.putInt("user_id", GlobalVars.USER.getId());
				it.putExtras(b);
				startActivity(it);
			}
		}
		else is_navigating = false;

		// The sync runs on every resume while connected, also when a side-menu screen is being
		// opened.
		if(isOnline())
			new syncronizeFastoriesOnDatabaseTask().execute();

	}

	@Override
	public void onItemSelected(int item_id) {
		if (mTwoPane) {
			Bundle arguments = new Bundle();
			arguments.putInt("item_id", item_id);
			StoryDetailFragment fragment = new StoryDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.story_detail_container, fragment).commit();
		} else {
			Intent detailIntent = new Intent(this, StoryDetailActivity.class);
			detailIntent.putExtra("item_id", item_id);

			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_story_list, menu);
		this.menu = menu;
		
		// The share provider and the edit and delete items are looked up only in two-pane mode;
		// enableShareIntent and isInOwnProfile use them afterwards.
		if (mTwoPane) {
			MenuItem actionItem = menu.findItem(R.id.story_details_share);
			actionProvider = (ShareActionProvider) actionItem.getActionProvider();
			actionProvider.setShareHistoryFileName("share_history.xml");
			actionItem.setIcon(R.drawable.red_square_plus);

			menu_edit = menu.findItem(R.id.story_details_edit);
			menu_delete = menu.findItem(R.id.story_details_delete);
			if(!isInOwnProfile){
				menu_edit.setVisible(false);
				menu_delete.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by the final return true, whatever the switch matched.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.new_story_options:
			// Each network action checks isOnline first and otherwise shows the offline dialog;
			// the preferences item opens without a check.
			if(isOnline()) startActivity(createNewStoryIntent());
			else featureNotAvailableOfflineMessage();
			break;
		case R.id.story_details_alert:
			if(isOnline()){
				// this.story is set only through enableShareIntent, so it is null until a detail
				// has been shown, and there is nothing to report yet.
				if (this.story != null)
					alertStory(this.story.getId());
				break;
			}
			else featureNotAvailableOfflineMessage();
			break;
		case R.id.search_menu_options:
			if(isOnline()) onSearchRequested();
			else featureNotAvailableOfflineMessage();
			break;
		case R.id.logout_menu_options:
			Intent intent = new Intent(this,PrefsActivity.class);
			startActivity(intent);
			break;
		case R.id.logout_menu_logout:
			if(isOnline()){
				PerformLogoutTask logout = new PerformLogoutTask(this);
				logout.execute();
			}	
			else featureNotAvailableOfflineMessage();
			break;
		// Converts 100 dp to pixels for the current density, e.g. density 2.0 gives 200 px, and
		// hands it with the list view id to SlideoutActivity.prepare before the side menu opens
		// with no transition animation.
		case android.R.id.home:
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
            SlideoutActivity.prepare(this, R.id.story_list, px);

            startActivity(new Intent(this, SideMenuListActivity.class));
            overridePendingTransition(0, 0);
            break;
		default:

			break;
		}
		return true;
	}

	private Intent createNewStoryIntent(){
		Intent it = new Intent(this, NewStoryActivity.class);
		return it;
	}

	/**
	 * The side menu screen receives both the story to share and the current user's id.
	 */
	private Intent createShareWithUserIntent(int story_id ){
		Intent intent = new Intent(this, SelectUserToShareActivity.class);
		Bundle b = new Bundle();
		b.putInt("story_to_share_id", story_id);
		b.putInt("user_id", GlobalVars.USER.getId());
		intent.putExtras(b);
		return intent;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		if(GlobalVars.GENRES != null){
			Log.i("Fastories","Clicked: "+ GlobalVars.GENRES.get(itemPosition).getName());
			((StoryListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.story_list)).genreSelectedChanged(GlobalVars.GENRES.get(itemPosition));	
		}
		return false;
	}

	@Override
	public void registerForContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		onCreateContextMenu(menu, v, menuInfo);
	}

	private Story selected_story;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ArrayList<Story> stories = (ArrayList<Story>) v.getTag();
		
		// Kept because onContextItemSelected receives only the chosen item, not the row.
		selected_story = stories.get(info.position - 1);

		menu.setHeaderTitle(stories.get(info.position - 1).getTitle());
		// Cleared first so the menu holds only the items inflated from history_context_menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_context_menu, menu);
		// Remove and edit stay visible only for stories whose author id equals the current user's
		// id.
		if(stories.get(info.position - 1).getUser().getId() != GlobalVars.USER.getId() ){
			menu.findItem(R.id.remove_history).setVisible(false);
			menu.findItem(R.id.edit_story).setVisible(false);
		}
		menu.findItem(R.id.see_user_profile).setTitle( getString(R.string.see_profile_of)+ " "+ stories.get(info.position - 1).getUser().getName() );

	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Every action reads selected_story, so it applies to the row of the last context menu
		// built.
		switch(item.getItemId()){
		case R.id.see_user_profile:
			jumpToUserProfile(selected_story.getUser().getId());
			break;
		case R.id.share_with_user:
			startActivity(createShareWithUserIntent(selected_story.getId()));
			break;
		case R.id.edit_story:
			startActivity(createEditStoryIntent(selected_story.getId()));
			break;
		case R.id.remove_history:
			removeStory(selected_story.getId(),selected_story.getTitle());

			break;	

		}
		return super.onContextItemSelected(null);
	}


	private Intent createEditStoryIntent(int story_id){
		Intent it = new Intent(this, EditStoryActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("story_id", story_id);
		it.putExtras(bu);
		return it;
	}


	/**
	 * Non-cancelable confirmation titled with the story name; only the yes button asks the list
	 * fragment to remove the story by id.
	 */
	private void removeStory(final int story_id,String story_title ){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_story));
		builder.setCancelable(false);
		builder.setTitle( story_title );
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				((StoryListFragment) getSupportFragmentManager().findFragmentById(R.id.story_list)).removeStory(story_id);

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

	@Override
	public void jumpToUserProfile(int user_id){

		Intent it = new Intent(this,UserDetailsActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("user_id", user_id);
		it.putExtras(bu);				
		startActivity(it);		
	}

	@Override
	public void createAlert(String title,String message){
		GlobalVars.createAlert(this, title, message);
	}

	@Override
	public void errorAPI() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.error));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				quit();

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void quit(){
		super.finish();
	}

	@Override
	public void setActionBarTitle(String title) {
		// The title is upper-cased with the default locale.
		getSupportActionBar().setTitle(title.toUpperCase());
	}

	public boolean isInTwoPane(){
		return mTwoPane;
	}

	/**
	 * Text is the title, a blank line, then the site address followed by the story URL; with no
	 * story the intent carries no text.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if(story != null){
			String share = story.getTitle();
			share += "\n\nhttp://app.example" + story.getUrl();
			shareIntent.putExtra(Intent.EXTRA_TEXT, share);
		}
		return shareIntent;
	}

	@Override
	public void enableShareIntent(Story story) {
		this.story = story;
		actionProvider.setShareIntent(createShareIntent());
		
		if(this.story != null){
			if(this.story.getUser().getId() == GlobalVars.USER.getId()){
				menu_edit.setEnabled(true);
				menu_delete.setEnabled(true);
			}
			else {
				menu_edit.setEnabled(false);
				menu_delete.setEnabled(false);
			}			
		}
		else{
			menu_edit.setEnabled(false);
			menu_delete.setEnabled(false);
		}
	}

	@Override
	public void setSubtitle(String title) {
	}

	@Override
	public void setStoryFavorite(boolean b) {
	}

	@Override
	public void isInOwnProfile(boolean isInOwnProfile) {
		this.isInOwnProfile = isInOwnProfile;
		if(!isInOwnProfile){
			menu_edit.setVisible(false);
			menu_delete.setVisible(false);
		}
		else{
			menu_edit.setVisible(true);
			menu_delete.setVisible(true);
		}
	}


	/**
	 * Reporting takes two dialogs: a yes/no confirmation, then a text box; AlertStoryTask receives
	 * only the story id.
	 */
	private void alertStory(final int story_id){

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

	private void createAlertInputMessage(final int story_id){

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle( getString(R.string.alert_story) );
		alert.setMessage(getString(R.string.leave_a_comment));

		final EditText input = new EditText(this); 
		alert.setView(input);

		alert.setPositiveButton( getString(R.string.alert) , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Log.d("http://app.example/api.php/1.0", "Message: " + value);
				
				AlertStoryTask alertTask = new AlertStoryTask(StoryListActivity.this);
				alertTask.execute(story_id);
			}
		});

		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	@Override
	public void emotionSelected(int idemotion) {
		
	}
	
	public boolean isNavigating(){
		return is_navigating;
	}
	
	/**
	 * doInBackground asks the API for changes covering the followed users listed in GlobalVars;
	 * onPostExecute then writes the result on the UI thread.
	 */
	private class syncronizeFastoriesOnDatabaseTask extends AsyncTask<Void,Void,JSONObject> {
 
        @Override
        protected JSONObject doInBackground(Void... params) {
        	FastoriesApi api = new FastoriesApi();
        	return api.syncronizeFastories(GlobalVars.getFollowedUsersToSynchronize());
        }
        
        protected void onPostExecute(JSONObject results) {
			try {
				// A null result changes nothing. A missing "fastories" or "to_unfollow" key, or an
				// entry without "discard_author_id", throws JSONException, which is printed and
				// ends the work; stories already inserted stay.
				if(results != null){
					JSONArray fastoriesToSynchronize = results.getJSONArray("fastories");
					JSONArray usersToUnfolow = results.getJSONArray("to_unfollow");
					
					// New or updated stories are written first, then every listed author's stories
					// are deleted.
					GlobalVars.insertOrUpdateFastoriesForUser(fastoriesToSynchronize);
					for(int i = 0; i < usersToUnfolow.length(); i++){
						int uId = usersToUnfolow.getJSONObject(i).getInt("discard_author_id");
						GlobalVars.deletefastoriesFromUser(uId);
					}
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

	/**
	 * True only when an active network exists and is connected or in the middle of connecting.
	 */
	public boolean isOnline(){
        ConnectivityManager cm =
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Informs only: the Ok button's handler is empty, so pressing it just closes the dialog.
	 */
	public void featureNotAvailableOfflineMessage(){
        new AlertDialog.Builder(this)
        .setTitle("Fastories")
        .setMessage("You need to be online to be able to use this feature!")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
 
			@Override
			public void onClick(android.content.DialogInterface dialog,
					int which) {
				
			}})
		.setIcon(R.drawable.f_logo)
        .show();
	}
	

}
