package pt.teldenex.Fastories;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class EditUserProfilePreferenceActivity extends SherlockPreferenceActivity {
	private int selected_user_id =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.change_profile));
		// Without a "user_id" extra the id stays 0, and then none of the four entries opens
		// anything.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("user_id"))
			selected_user_id = bundle.getInt("user_id");
		
		// The keys looked up below must exist in R.xml.user_profile_prefs, since each listener is
		// attached straight to the result of findPreference.
		addPreferencesFromResource(R.xml.user_profile_prefs);
		
		Preference buttonGeneralSettings = findPreference("change_general_settings");
		buttonGeneralSettings.setOnPreferenceClickListener(GeneralSettingsClick);
		
		Preference buttonPhotoSettings = findPreference("change_user_photo");
		buttonPhotoSettings.setOnPreferenceClickListener(PhotoSettingsClick);
		
		Preference buttonPasswordSettings = findPreference("change_password");
		buttonPasswordSettings.setOnPreferenceClickListener(PasswordSettingsClick);
		
		Preference buttonPrivacySettings = findPreference("change_privacy");
		buttonPrivacySettings.setOnPreferenceClickListener(PrivacySettingsClick);
		
	}

	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  boolean response;
	  
	  switch (item.getItemId()) {
	   // The home button, enabled in onCreate, calls finish, so the user goes back to whichever
	   // screen opened this one.
	   case android.R.id.home:
		    finish();
		    response = true;
	    break;
	   default:
	    response = super.onOptionsItemSelected(item);
	    break;
	  }
	  
	  return response;
	 }
	
	/**
	 * When profile options are clicked this method is called
	 */
	
	private OnPreferenceClickListener PrivacySettingsClick = new
		OnPreferenceClickListener() {
    	@Override
    	
        public boolean onPreferenceClick(Preference preference) {
            // Each of the four listeners follows the same pattern: check the id, put it in a
            // Bundle under "user_id", start the target activity and return false.
            if(selected_user_id>0){
            Intent it = new Intent(EditUserProfilePreferenceActivity.this, 
            		EditUserPrivacySettingsActivity.class);
            Bundle b = new Bundle();
            b.putInt("user_id", selected_user_id);
            it.putExtras(b);
            
            startActivity(it);}
            return false;
        }
	};
	
	private OnPreferenceClickListener GeneralSettingsClick = new
			OnPreferenceClickListener() {
    	@Override
    	
        public boolean onPreferenceClick(Preference preference) {
            if(selected_user_id>0){
            Intent it = new Intent(EditUserProfilePreferenceActivity.this, 
            		EditUserGeneralSettingsActivity.class);
            Bundle b = new Bundle();
            b.putInt("user_id", selected_user_id);
            it.putExtras(b);
            
            startActivity(it);}
            return false;
        }
	};
	
	private OnPreferenceClickListener PhotoSettingsClick = new
			OnPreferenceClickListener() {
    	@Override
    	
        public boolean onPreferenceClick(Preference preference) {
            // The photo screen reads this same "user_id" key, and if it gets no positive id it
            // shows an error and closes.
            if(selected_user_id>0){
            Intent it = new Intent(EditUserProfilePreferenceActivity.this, 
            		EditUserPhotoSettingsActivity.class);
            Bundle b = new Bundle();
            b.putInt("user_id", selected_user_id);
            it.putExtras(b);
            
            startActivity(it);}
            return false;
        }
	};
	
	private OnPreferenceClickListener PasswordSettingsClick = new
			OnPreferenceClickListener() {
    	@Override
    	
        public boolean onPreferenceClick(Preference preference) {
            if(selected_user_id>0){
            Intent it = new Intent(EditUserProfilePreferenceActivity.this, 
            		EditUserPasswordSettingsActivity.class);
            Bundle b = new Bundle();
            b.putInt("user_id", selected_user_id);
            it.putExtras(b);
            
            startActivity(it);}
            return false;
        }
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker records when this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);	
	}

}
