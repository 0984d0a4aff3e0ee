/*
 * Hosts the emotion list fragment and sends the chosen emotion back to the activity that started
 * this one, as its result.
 */
package pt.teldenex.Fastories;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SelectEmotionActivity extends SherlockFragmentActivity implements SelectEmotionFragment.SelectEmotionCallbacks{

	private SelectEmotionFragment emotion_fragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_emotion);
        
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setLogo(this.getResources().getDrawable(R.drawable.f_logo));
        this.getSupportActionBar().setTitle(this.getString(R.string.first_impressions).toUpperCase());
        
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		if (title != null) {
		    title.setTextSize(12);
		}
        
        // After a recreation the fragment manager has put the list back already.
        if (savedInstanceState == null) {
            emotion_fragment = new SelectEmotionFragment();
            // Once added, the fragment reaches this activity through onAttach and reports a tap by
            // calling emotionSelected.
            this.getSupportFragmentManager().beginTransaction().add(R.id.select_emotion_container, emotion_fragment).commit();
        }
    }

	/**
	 * Receives the row number, counted from 1, and returns it under "selected_emotion" with
	 * RESULT_OK before closing. The starting activity reads it in onActivityResult.
	 */
	@Override
	public void emotionSelected(int sel) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("selected_emotion",sel);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
}
