/*
 * Shows one user's profile in a UserDetailsFragment and routes options-menu actions to that
 * fragment or to other screens. The user id comes from saved state after recreation, otherwise
 * from the launching intent, which may also ask to start following; onSaveInstanceState stores the
 * id again. The menu items found in onCreateOptionsMenu are later changed by the fragment through
 * the callbacks, and the block item's current title decides whether a tap blocks or unblocks.
 */
package pt.teldenex.Fastories;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.GlobalVars;

public class UserDetailsActivity extends SherlockFragmentActivity implements UserDetailsFragment.UserDetailsCallbacks{

	private UserDetailsFragment fragment_details;
	private MenuItem edit_profile_menu;
	private MenuItem block_unblock_menu;
	private MenuItem send_message_menu;
	/**
	 * Stays 0 until read from saved state or the intent, and is passed to the fragment and to
	 * every screen opened from here.
	 */
	private int selected_user_id = 0;
	private boolean action_to_follow = false;
	private String user_name_to_display = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle("");
		
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");

		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if (actionBarTextView != null)
			actionBarTextView.setTextSize(12);
		

		// Saved state is checked first, so after recreation the same user is kept and the intent
		// is not read again.
		if( savedInstanceState != null && savedInstanceState.containsKey("user_id")) {
			selected_user_id = savedInstanceState.getInt("user_id");
		}
		else {
			Bundle bundle =  getIntent().getExtras();
			if(bundle.containsKey("user_id")){
				selected_user_id = bundle.getInt("user_id");
				action_to_follow = bundle.getBoolean("start_following", false);

				// Opening a profile from the intent cancels the app's posted notification with the
				// fastories_notification id.
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        	notificationManager.cancel(R.id.fastories_notification);
				
			}
		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, which is looked up again.
		if (savedInstanceState == null) {

			Bundle arguments = new Bundle();
			arguments.putInt("user_id", selected_user_id);
			arguments.putBoolean("start_following", action_to_follow);

			fragment_details = new UserDetailsFragment();
			fragment_details.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
			.add(R.id.user_details_container, fragment_details)
			.commit();

		}
		else fragment_details = (UserDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.user_details_container);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("user_id", selected_user_id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Edit profile is always hidden here; block and send message are also hidden when the
		// profile is the current user's own.
		getSupportMenuInflater().inflate(R.menu.activity_user_details, menu);
		edit_profile_menu = menu.findItem(R.id.activity_user_details_change_profile);
		edit_profile_menu.setVisible(false);
		
		block_unblock_menu = menu.findItem(R.id.activity_user_block_unblock_user);
		send_message_menu = menu.findItem(R.id.activity_user_details_send_message);
		
		if(selected_user_id == GlobalVars.USER.getId()){
			block_unblock_menu.setVisible(false);
			send_message_menu.setVisible(false);
		}
			
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.activity_user_details_change_profile:
			Intent it = new Intent(this,EditUserProfilePreferenceActivity.class);
			Bundle b = new Bundle();
			b.putInt("user_id", selected_user_id);
			it.putExtras(b);				
			startActivity(it);
			break;
		case R.id.activity_user_details_search:
			onSearchRequested();
			break;
		case R.id.activity_user_details_send_message:
			sendMessageIntent();
			break;
		case R.id.activity_user_block_unblock_user:
			// The fragment keeps the title current through setBlockMenuTitle, so a title equal to
			// the block_user string means a tap blocks, and any other title means it unblocks.
			if(block_unblock_menu.getTitle().equals( getString(R.string.block_user) ) )
				fragment_details.blockUser(selected_user_id);
			else fragment_details.unblockUser(selected_user_id);
			break;
		default:
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void sendMessageIntent(){
		Log.i("Fastories","Should send message!");
		Intent it = new Intent(this,SendNewMessageActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("to_user_id", selected_user_id);
		// The recipient's name is read from the name view inside the fragment's layout, so it is
		// whatever the profile currently shows.
		bu.putString("other_user_name", ((TextView) findViewById(R.id.activity_user_details_profile_user_name)).getText().toString());
		it.putExtras(bu);	
		startActivity(it);
	}
	
	@Override
	public void exit() {
		Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void setTitle(String title) {
		getSupportActionBar().setTitle(title.toUpperCase());
	}

	@Override
	public void loadUserMenu() {
	}

	@Override
	public void loadDefaultMenu() {
	}

	@Override
	public void setBlockMenuTitle(String text) {
		block_unblock_menu.setTitle(text);	
	}

	@Override
	public void enableBlockMenu() {
		block_unblock_menu.setEnabled(true);
	}

	public void setUserDetails(User us) {
		user_name_to_display = us.getName();
		// Called after a follow, unfollow, block or unblock: the profile is reloaded so that the
		// follow button and the block menu show the new state.
		fragment_details.onResume();
	}
}
