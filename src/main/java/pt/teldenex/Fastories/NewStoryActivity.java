/*
 * Lets the signed-in user write a short story and publish it with a language and one or more
 * categories. onCreate wires the views and starts two background tasks, which fetch genres and
 * languages and fill the category multi-select and the language spinner. The publish click checks
 * the text and categories, maps the chosen category names back to ids and runs PostStoryTask,
 * which posts with the token of GlobalVars.USER. A success sets is_published, clears a stored
 * preference and closes the screen. finish is overridden to ask for confirmation while nothing has
 * been published, and quit bypasses that prompt.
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
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.MultiSelectSpinner;

public class NewStoryActivity extends SherlockFragmentActivity{
	private PostStoryTask post_story;
	private EditText story_title;
	private EditText story_text;
	private Button post_button;
	private GetGenresTask genresTask;
	private GetLanguagesTask languagesTask;
	private TextView story_left_chars;
	private ArrayList<Genre> categoriesList;
	private Spinner languagesSpinner;
	private MultiSelectSpinner categoriesSpinner;
	
	/**
	 * Used only to compute the remaining-characters counter: with 1,200 characters typed the
	 * counter shows 300.
	 */
	private final int text_max_length = 1500;
	private int curr_length = 0;
	private int left_chars = 0;
	
	/**
	 * Set only in postSuccess, and decides whether finish closes at once or first asks the user to
	 * confirm.
	 */
	private boolean is_published = false;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_story);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	    // Looks up the platform action bar title view by its resource name; if no such view is
	    // found, findViewById returns null and the text size is left alone.
	    int action_bar_title_id = Resources.getSystem().getIdentifier("action_bar_title","id", "android");
		TextView actionBarTextView = (TextView) findViewById(action_bar_title_id);
		if(actionBarTextView != null){
			actionBarTextView.setTextSize(12);
		}
		
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.publish_fastory).toUpperCase());
		
		Button edit_button = (Button) findViewById(R.id.activity_new_story_publish_button);
		edit_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_publish));
		
		languagesSpinner = (Spinner)findViewById(R.id.activity_new_story_language_selector);
		
		story_title = (EditText) findViewById(R.id.activity_new_story_title);
		story_text  = (EditText) findViewById(R.id.activity_new_story_text);
		
		post_button = (Button) findViewById(R.id.activity_new_story_publish_button);
		
		// The counter label is first updated on the first text change, not when the screen opens.
		story_text.addTextChangedListener(StoryTextChanged);
		
		post_button.setOnClickListener(PublishButtonClick);
		
		story_left_chars = (TextView) findViewById(R.id.activity_new_story_left_chars);
		
		// Inserir dados no spinner das categorias
	    categoriesSpinner = (MultiSelectSpinner) findViewById(R.id.multiSelectSpinner_categories);
	    categoriesSpinner.setPlaceholderText(getString(R.string.categories_spinner_placeholder));
		
		// The two tasks finish in any order: until genres arrive categoriesList is null, and until
		// languages arrive the language spinner has no adapter.
		genresTask = new GetGenresTask();
		genresTask.execute();
		
		languagesTask = new GetLanguagesTask();
		languagesTask.execute();
		
	}
	
	/**
	 * While unpublished, a non-cancelable yes/no dialog is shown instead of closing. Yes goes
	 * through quit to the real finish, and no only dismisses the dialog.
	 */
	@Override
	public void finish(){
		if (!is_published) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.reject_story_content))
				   .setCancelable(false)
				   .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   quit();
					   }
				   }).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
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
	 * Gives the dialog's anonymous listener a way to reach the superclass finish without going
	 * back through the confirming override.
	 */
	public void quit()
	{
		super.finish();
	}
	
	private View.OnClickListener PublishButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean is_complete	= true;
			story_title.setError(null);
			story_text.setError(null);
			
	    	// Extraction runs before validation, so it relies on categoriesList already having
	    	// been filled by GetGenresTask.
	    	String categoriesIds = extractCategoriesIds();

			if (TextUtils.isEmpty(story_text.getText().toString())) {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewStoryActivity.this);
		    	alertDialog.setTitle("Fastories");
		    	alertDialog.setMessage(getString(R.string.text_missed));
		    	alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    		}
		    	});
		    	alertDialog.setIcon(R.drawable.menu_mural);
		    	alertDialog.show();
		    	
		    	is_complete = false;
			}
			else if (story_text.getText().length() < 4) {
                is_complete = false;
            }
			else if(categoriesIds != null && categoriesIds.length() == 0){
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewStoryActivity.this);
		    	alertDialog.setTitle("Fastories");
		    	alertDialog.setMessage(getString(R.string.alert_empty_category));
		    	alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    		}
		    	});
		    	alertDialog.setIcon(R.drawable.menu_mural);
		    	alertDialog.show();
		    	
                is_complete = false;
			}
			
			// Without a language, as when the languages did not load, nothing is sent.
			if (is_complete && languagesSpinner.getSelectedItem() != null) {
				// TAGS enviadas vazias
			    post_story = new PostStoryTask(story_title.getText().toString(), story_text.getText().toString(), categoriesIds, "", ((Language)languagesSpinner.getSelectedItem()).getCulture());
			    post_story.execute();
			}
		}
	};
	
	private TextWatcher StoryTextChanged = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Reads the whole field instead of using the callback arguments. For example, 1,500
			// characters gives 0 left, and 1,510 gives -10.
			curr_length = story_text.getText().toString().length();
			left_chars = text_max_length - curr_length;
			
			story_left_chars.setText(String.valueOf(left_chars));
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * For each selected name, scans categoriesList for the first genre whose name matches,
	 * ignoring case, and appends its id and a comma. Selecting genres with ids 3 and 7 gives
	 * "3,7,". Names with no matching genre add nothing.
	 */
	private String extractCategoriesIds(){
		String categoriesIds = "";
    	List<String> selected = categoriesSpinner.getSelectedStrings();
    	// para cada uma das categorias seleccionadas, selecionar o seu id
    	for(String catName : selected){
    		// procurar por todas as categorias e seleccionar o id da categoria que foi seleccionada
    		for(Genre ge : categoriesList){
    			// encontrada a categoria
    			if(ge.getName().equalsIgnoreCase(catName)){
    				categoriesIds += ge.getId() + ",";
    				break;
    			}
    		}
    	}

		return categoriesIds;
		
	}
	
	/**
	 * Holds the values read at click time, so edits made while the post runs do not change what is
	 * sent.
	 */
	private class PostStoryTask extends AsyncTask<Void, Void, Boolean> {
		private String category_id;
		private String title;
		private String text;
		private String tags;
		private String languageId;
		private ProgressDialog MyDialog;
		
		public PostStoryTask(String title, String text, String category_id, String tags, String languageId) {
			this.title = title;
			this.text = text;
			this.category_id = category_id;
			this.tags = tags;
			this.languageId = languageId;
		}
		
		@Override
		protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, which keeps the user from
            // leaving or tapping publish again while the request runs.
            MyDialog = ProgressDialog.show(NewStoryActivity.this, null, getString(R.string.publishing_story), true);
            MyDialog.setCanceledOnTouchOutside(false);
            MyDialog.setCancelable(false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi(NewStoryActivity.this);			
			// Runs off the UI thread. Unlike the fetch tasks, this FastoriesApi is constructed
			// with the activity.
			return api.postStory(GlobalVars.USER.getToken(), category_id, title, text, tags, languageId);
		}
		
		@Override
		protected void onPostExecute(final Boolean res) {
            // Closes the progress dialog before the success or failure handling, so the failure
            // alert does not appear beneath it.
            if (MyDialog != null) {
                MyDialog.dismiss();
            }
            
            if(res) {
            	postSuccess();
            }
            else {
            	postFail();
            }
		}
	}
	
	/**
	 * A null result is replaced by an empty list, so after this task categoriesList is never null
	 * and the spinner gets an empty item array.
	 */
	private class GetGenresTask extends AsyncTask<Void, Void, ArrayList<Genre>> {
		
		@Override
		protected ArrayList<Genre> doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getGenres();
		}

		@Override
		protected void onPostExecute(final ArrayList<Genre> genres) {
			if (genres == null) {
				setItems(new ArrayList<Genre>());	
			}
			else {
				setItems(genres);
			}
		}
	}
	
	private class GetLanguagesTask extends AsyncTask<Void, Void, ArrayList<Language>> {
		
		@Override
		protected ArrayList<Language> doInBackground(Void... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getLanguages();
		}

		@Override
		protected void onPostExecute(final ArrayList<Language> languages) {
			// A null result becomes an empty adapter, which leaves the spinner with no selected
			// item.
			if (languages == null) {
				setLanguageItems(new ArrayList<Language>());	
			}
			else {
				setLanguageItems(languages);
			}
		}
	}

	/**
	 * Keeps the genre list for extractCategoriesIds and shows the names in the same order.
	 * Selections are later mapped back to ids by name, not by position.
	 */
	private void setItems(ArrayList<Genre> genres){
		
		this.categoriesList = genres;
		
		String[] cats = new String[genres.size()];
		
		for(int i = 0;i < genres.size();i++){
			cats[i] = genres.get(i).getName();
		}
		
		MultiSelectSpinner mySpin = (MultiSelectSpinner) findViewById(R.id.multiSelectSpinner_categories);
		mySpin.setItems(cats);
	}

	private void setLanguageItems(ArrayList<Language> languages) {
		// The ArrayAdapter shows each Language by its toString text. Once it has items, the
		// spinner selects the first one by default.
		ArrayAdapter<Language> list = new ArrayAdapter<Language>(this,R.layout.sherlock_spinner_item);
		
		for(Language lg : languages) {
			list.add(lg);
		}
		
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		languagesSpinner.setAdapter(list);
	}
	
	private void postSuccess() {
		// Set before finish is called, so the overridden finish closes directly without the
		// confirmation dialog.
		is_published = true;
		
		Toast.makeText(NewStoryActivity.this, getString(R.string.story_published), Toast.LENGTH_SHORT).show();
		
		// reset da categoria seleccionada na mural
	    SharedPreferences settings = getSharedPreferences("Fastories", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.remove(GlobalVars.SELECTED_CATEGORY_TAG);
	    editor.commit();
		
	    finish();
	}
	
    /**
     * Leaves the activity open with the title and text intact, so the user can tap publish again.
     */
    private void postFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.story_published_error));
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.publish));
		builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
		
		boolean res=true;
		
		switch(item.getItemId()){
			case android.R.id.home:
			    // Calls the overridden finish, so the up button shows the same confirmation as
			    // back while nothing has been published.
			    this.finish();
				break;
			default :
				res=super.onOptionsItemSelected(item);
		}
		
		return res;
	}
    
    @Override
	public void onStart(){
		super.onStart();
		// Analytics tracking starts and stops in step with the activity's visible lifecycle.
		EasyTracker.getInstance(this).activityStart(this); 
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
    
}
