/*
 * Edits an existing story. The screen first loads the story, the list of genres and the list of
 * languages in three separate background tasks, then fills the title, text, language spinner and
 * category multi-select from them. When the user taps the button, the form is validated and the
 * changes are sent through FastoriesApi. A successful send sets is_published, which lets finish()
 * close the screen without asking. Until then, every close asks the user for confirmation first.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import pt.teldenex.Fastories.classes.Genre;
import pt.teldenex.Fastories.classes.Language;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.MultiSelectSpinner;

public class EditStoryActivity extends SherlockFragmentActivity{

	private EditStoryTask editStoryTask;
	private ArrayList<Genre> categoriesList;
	private MultiSelectSpinner categoriesSpinner;
	private Spinner languagesSpinner;
	private EditText story_title, story_text;
	private Button post_button;
	private TextView story_left_chars;
	private GetStoryDetails GetStoryDetailsTask;
	/**
	 * Holds the loaded story, or null until GetStoryDetails returns. setLanguageItems reads it so
	 * that the language selection works no matter which task finishes first.
	 */
	private Story story_selected;
	private int story_id;
	/**
	 * Used only to compute the remaining-character count that is shown to the user.
	 */
	private final int text_max_length = 1500;
	private int curr_length = 0;
	private int left_chars = 0;
	private int genre_selected = -1;
	/**
	 * Decides whether finish() asks for confirmation. Only postSuccess sets it to true.
	 */
	private boolean is_published = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_story);

		//Top Bar 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.edit_fastory).toUpperCase()); 

		languagesSpinner = (Spinner) findViewById(R.id.activity_new_story_language_selector);
		story_title = (EditText) findViewById(R.id.activity_new_story_title);
		story_text = (EditText) findViewById(R.id.activity_new_story_text);
		post_button = (Button) findViewById(R.id.activity_new_story_publish_button);
		story_left_chars = (TextView) findViewById(R.id.activity_new_story_left_chars);
		story_text.addTextChangedListener(StoryTextChanged);
		
		post_button.setOnClickListener(EditButtonClick);
		
		post_button.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_update));
    			
		categoriesSpinner = (MultiSelectSpinner) findViewById(R.id.multiSelectSpinner_categories);
		categoriesSpinner.setPlaceholderText(getString(R.string.categories_spinner_placeholder)); 

				
		// All three loading tasks start only when the intent carries a story_id. Without one, the
		// error toast is shown and the form stays empty.
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("story_id")){
			story_id = bundle.getInt("story_id");
			new GetGenresTask().execute();
			new GetLanguagesTask().execute();
			GetStoryDetailsTask = new GetStoryDetails();
			GetStoryDetailsTask.execute(story_id);
		}else{
			storyError();
		}
		
	}
	
    /**
     * Refreshes the counter of remaining characters on every edit.
     */
    private TextWatcher StoryTextChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		      curr_length = story_text.getText().toString().length();
		      // For example, 1200 characters typed gives 1500 - 1200 = 300 shown. The counter goes
		      // negative once the text is longer than 1500.
		      left_chars = text_max_length - curr_length;
		      story_left_chars.setText(String.valueOf(left_chars));		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		
		}
	};
	
	private View.OnClickListener EditButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The checks run in order, and only the first one that fails shows its alert.
			// is_complete stays true only if none of them fails.
			boolean is_complete = true;
			story_title.setError(null);
			story_text.setError(null);
			// Gives names mapped to ids with a trailing comma, such as "3,7,", or "" when no
			// category is selected. The empty string is what triggers the missing-category alert.
			String categoriesIds = extractCategoriesIds();
			
			// An empty text is reported first. After that, text shorter than 4 characters gets the
			// few-characters alert, so "abc" fails and "abcd" passes.
			if(TextUtils.isEmpty(story_text.getText().toString())){
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditStoryActivity.this);
			    alertDialog.setTitle("Fastories");
				alertDialog.setMessage(getString(R.string.text_missed));
			    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {
			       }
			    });
			    alertDialog.setIcon(R.drawable.menu_mural); 
			    alertDialog.show();
				is_complete = false;
			}else if(story_text.getText().length() < 4){

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditStoryActivity.this);
			    alertDialog.setTitle("Fastories");
				alertDialog.setMessage(getString(R.string.few_characters));
			    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {
			       }
			    });
			    alertDialog.setIcon(R.drawable.menu_mural); 
			    alertDialog.show();
				is_complete = false;
			}else if((categoriesIds != null) && (categoriesIds.length() == 0)){

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditStoryActivity.this);
			    alertDialog.setTitle("Fastories");
				alertDialog.setMessage(getString(R.string.alert_empty_category));
			    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {
			       }
			    });
			    alertDialog.setIcon(R.drawable.menu_mural); 
			    alertDialog.show();
				is_complete = false;
			}	
			
	         // The task is also skipped when the language spinner has no selected item, for
	         // example before the languages have loaded or when the list came back empty.
	         if(is_complete && languagesSpinner.getSelectedItem() != null) {
	        	 // Tags are always sent as an empty string. The language is sent as the culture
	        	 // code of the selected spinner item; without one, nothing is sent.
	        	 editStoryTask = new EditStoryTask(story_title.getText().toString(),story_text.getText().toString(), categoriesIds,"",((Language)languagesSpinner.getSelectedItem()).getCulture());
	        	 editStoryTask.execute(story_id);
	          }
	        
			}
	};


	/**
	 * Catches both the Up button and any other call to finish(). Until the story has been saved,
	 * the user must confirm before leaving. Choosing yes goes through quit() to reach the real
	 * finish, and choosing no just closes the dialog.
	 */
	@Override
	public void finish() {
		if( !is_published ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.reject_story_content));
	        builder.setCancelable(false);
	        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                quit();
	            }
	        });
	        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();

	    }
	    else {
	        super.finish();   
	    }
	}

	/**
	 * Calls the superclass finish directly, so the confirmation dialog in this class's finish() is
	 * not shown.
	 */
	public void quit() {
	    super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
 		switch (item.getItemId()) {
 		// Routes Up through the overridden finish() so the unsaved-changes prompt still appears.
 		case android.R.id.home:  // Top bar "Home" button

   		     finish();

 			return true;
 		}

 		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills the form from the downloaded story.
	 */
	private void setStoryContent(Story story){
		story_selected = story;
		story_title.setText(story.getTitle());
		story_text.setText(story.getText());
		
		// The adapter may not be set yet if languages are still loading. In that case
		// setLanguageItems selects the matching culture later, using story_selected.
		if(languagesSpinner.getAdapter() != null){
			ArrayAdapter<Language> adapter = (ArrayAdapter<Language>) languagesSpinner.getAdapter();
			for(int i=0; i<adapter.getCount(); i++){
				if(TextUtils.equals(adapter.getItem(i).getCulture(), story.getLanguage().getCulture())){
					languagesSpinner.setSelection(i);
					break;
				}
			}
		}
		
		//categories
		ArrayList<Genre> catsList = story.getGenres();
		// The category selection is done by genre name, because the multi-select spinner only
		// works with strings.
		String cats[] = new String[catsList.size()];
		
		for(int i=0; i<catsList.size(); i++){
			cats[i] = catsList.get(i).getName();
		}
		
		MultiSelectSpinner mySpin = (MultiSelectSpinner) findViewById(R.id.multiSelectSpinner_categories);
		mySpin.setSelection(cats);

	}
	
	private void storyError(){
		Toast.makeText(this,getString(R.string.download_story_details_error) , Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Setting the flag before finish() makes the screen close at once, without the confirmation
	 * dialog.
	 */
	private void postSuccess(){
		is_published = true;
		Toast.makeText(this,getString(R.string.story_edited) , Toast.LENGTH_SHORT).show();
		
    	// Clearing the stored selected category means the next screen that
    	// reads it starts without a preselected category.
    	SharedPreferences settings = getSharedPreferences("Fastories", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(GlobalVars.SELECTED_CATEGORY_TAG);
		editor.commit(); 
		finish();
	}
	
	private void postFail(){
		   GlobalVars.createAlert(this, getString(R.string.publish), getString(R.string.story_published_error));
	}
	
	/**
	 * Sends the edit in the background. The story id comes in as the first execute parameter, and
	 * the user's token is read from GlobalVars.USER on the worker thread. A blocking,
	 * non-cancelable progress dialog covers the call.
	 */
	private class EditStoryTask extends AsyncTask<Integer, Void, Boolean>{

		private ProgressDialog MyDialog;
		private String title,text,category_id,tags,languageId;
		public EditStoryTask(String title,String text ,String category_id,String tags, String languageId){
			this.title = title;
			this.text = text;
			this.category_id = category_id;
			this.tags = tags;
			this.languageId = languageId;
		}
		
		@Override
		protected void onPreExecute(){
			MyDialog=ProgressDialog.show(EditStoryActivity.this, getString(R.string.publishing_story), getString(R.string.wait), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
            FastoriesApi api = new FastoriesApi();
			return api.editStory(params[0],GlobalVars.USER.getToken(), category_id, title,text, tags, languageId);
			
		}
		
		@Override
		protected void onPostExecute(Boolean res){
			if(MyDialog != null){
				MyDialog.dismiss();
			}
			// A true result means the edit was accepted. Any other result shows the publish error
			// alert and keeps the user on the screen.
			if(res == true){
				postSuccess();
			}else{
				postFail();
			}
		}
	}
	
	/**
	 * Builds the language adapter in the order the API returned the languages.
	 */
	private void setLanguageItems(ArrayList<Language> languages){
		//Set Languages
		ArrayAdapter<Language> list = new ArrayAdapter<Language>(this, R.layout.sherlock_spinner_item);
		
		for(Language lg : languages){
			list.add(lg);
		}
		
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		languagesSpinner.setAdapter(list);
		
		// Covers the case where the story arrived before the languages did, by selecting the item
		// whose culture matches the story's language.
		if(story_selected != null){
			for(int i=0; i<list.getCount(); i++){
				if(TextUtils.equals(list.getItem(i).getCulture(), story_selected.getLanguage().getCulture())){
					languagesSpinner.setSelection(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the genres so extractCategoriesIds can later map the selected names back to ids.
	 */
	private void setItems(ArrayList<Genre> genres){
		categoriesList = genres;
		
		String cats[] = new String[genres.size()];
		
		for(int i=0; i<genres.size(); i++){
			cats[i] = genres.get(i).getName();
		}
		
		MultiSelectSpinner mySpin = (MultiSelectSpinner) findViewById(R.id.multiSelectSpinner_categories);
		mySpin.setItems(cats);
			
	}
	
	/**
	 * Compares each selected name against the genres without regard to case and uses the id of the
	 * first match. Names with no matching genre are left out.
	 */
	private String extractCategoriesIds(){
		String categoriesIds = "";
		
		List<String> selected = categoriesSpinner.getSelectedStrings();
		for(String catName : selected){
			for(Genre ge : categoriesList){
				if(ge.getName().equalsIgnoreCase(catName)){
					// Every id is followed by a comma, so the result always ends with a comma when
					// it is not empty.
					categoriesIds += ge.getId() + ",";
					break;
				}
			}
		}
		
		return categoriesIds;
	}

	
	/**
	 * Loads the genres for the category multi-select.
	 */
	private class GetGenresTask extends AsyncTask<Void,Void,ArrayList<Genre>>{

		@Override
		protected ArrayList<Genre> doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getGenres();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Genre> genres){
			// A null result is replaced with an empty list, so the spinner still gets its items
			// set, just with none.
			if(genres == null){
				genres = new ArrayList<Genre>();
			}
			
			setItems(genres);
		}
	}
	
	private class GetLanguagesTask extends AsyncTask<Void,Void,ArrayList<Language>>{

		@Override
		protected ArrayList<Language> doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getLanguages();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Language> languages){
			// As with genres, a failed fetch becomes an empty adapter. That leaves no language
			// selected, and the button click then sends nothing.
			if(languages == null){
				languages = new ArrayList<Language>();
			}
			
			setLanguageItems(languages);
		}
	}
	
	/**
	 * Analytics start and stop calls are paired with the activity's visible lifetime.
	 */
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
	
	/**
	 * Downloads the story by id behind a non-cancelable dialog. If the story is null, only the
	 * error toast is shown and the fields stay empty.
	 */
	private class GetStoryDetails extends AsyncTask<Integer, Void, Story>{

		private ProgressDialog MyDialog;
		
		@Override
		protected void onPreExecute(){
			MyDialog=ProgressDialog.show(EditStoryActivity.this, getString(R.string.loading), getString(R.string.wait), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		
		@Override
		protected Story doInBackground(Integer... params) {
            FastoriesApi api = new FastoriesApi();
			return api.getStoryFromId(params[0]);
		}
		
		@Override
		protected void onPostExecute(Story story){
			if(MyDialog != null){
				MyDialog.dismiss();
			}
			
			if(story != null){
				Log.i("Fastories","Story Title: " + story.getTitle());
				setStoryContent(story);
			}else{
				storyError();
			}
		}
	}
	
}
