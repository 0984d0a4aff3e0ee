/*
 * Runs a story and user search for the query that a search intent delivers, and shows the mixed
 * results in one list. onCreate reads the query and may record it as a recent suggestion. Each
 * onResume starts SearchStoriesTask, whose result either builds the list adapter or opens a
 * no-results dialog. Once the adapter is set, the scroll listener starts SearchMoreStoriesTask
 * when the last row comes into view, and that task appends the next page to the same adapter. The
 * page counter and the is_loading_more flag are shared by these tasks and the scroll callback.
 */
package pt.teldenex.Fastories;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class SearchableActivity extends SherlockFragmentActivity 
implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

	/**
	 * Set only from a search intent, then used by both the first search and every page request.
	 */
	private String query;
	private SearchStoriesTask searchTask;
	private SearchMoreStoriesTask searchMoreTask;
	/**
	 * Reset to 1 by each first search and raised by one before each further request, so the first
	 * extra request asks for page 2.
	 */
	private int page = 1;
	/**
	 * Blocks new page requests while one is pending. onScroll sets it; onResume clears it, and so
	 * does a page that brings rows.
	 */
	private boolean is_loading_more = false;
	
	private ImageDownloader imageManager;
	
	private ListView main_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		
		// The native action bar title is looked up by its system id. The lookup may find no view,
		// so the smaller text size is applied only when it does.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		if (title != null) {
		    title.setTextSize(12);
		}
		this.imageManager = new ImageDownloader(); 
		this.main_list = (ListView)this.findViewById(R.id.activity_search_list_results);

		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.query = intent.getStringExtra(SearchManager.QUERY);
			this.getSupportActionBar().setTitle(this.getString(R.string.search_page_title).toUpperCase()+": "+this.query.toUpperCase());
			
			if(isSearchSaveHistoryEnabled()){
				// The authority and mode given here must match the ones the suggestion provider
				// declares.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	                    "pt.teldenex.Fastories.MySuggestionProvider", 1);
	            suggestions.saveRecentQuery(this.query, null);
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		this.is_loading_more = false;
		// A new task is made each time because an AsyncTask can run only once. Returning to this
		// screen therefore repeats the whole search and rebuilds the list.
		this.searchTask = new SearchStoriesTask();
		this.searchTask.execute(this.query);
	}

	// A search still running when the screen goes shows nothing on it.
	@Override
	protected void onDestroy() {
		if (this.searchTask != null)
			this.searchTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean dispatched = true;

		switch (item.getItemId()) {
		// The action bar home button closes this screen.
		case android.R.id.home:
			this.finish();
			break;
		default:
			dispatched = super.onOptionsItemSelected(item);
		}
		return dispatched;
	}
	
	/**
	 * Runs when the progress dialog is cancelled with back. The cancelled task skips
	 * onPostExecute, so the no-results dialog is shown here instead.
	 */
	private DialogInterface.OnCancelListener SearchCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			SearchableActivity.this.searchTask.cancel(true);
			SearchableActivity.this.noResults();
		}
	};
	
	private class SearchStoriesTask extends AsyncTask<String, Void, ArrayList<Object> >{

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute(){
			MyDialog = ProgressDialog.show(SearchableActivity.this,
					null,
					SearchableActivity.this.getString(R.string.searching), true);
			// Back can cancel the search, but a touch outside the dialog cannot.
			MyDialog.setCancelable(true); 
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(SearchCancel);
		}

		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			EasyTracker easyTracker = EasyTracker.getInstance(SearchableActivity.this);
			if (easyTracker != null) {
				// Each search is sent as an analytics event labelled with the query text.
				easyTracker.send(MapBuilder
						.createEvent("User",     // Event category (required)
								"Search",  // Event action (required)
								params[0],   // Event label
								null)            // Event value
								.build()
						);
			}

			// Restarting at page 1 keeps a later scroll from continuing the page count of an
			// earlier search.
			SearchableActivity.this.page = 1;
			FastoriesApi api = new FastoriesApi();
			return api.performSearch(params[0],0,0);
		}

		@Override
		protected void onPostExecute(ArrayList<Object> result){
			if(MyDialog!=null)MyDialog.dismiss();
			// Null and empty results both lead to the no-results dialog.
			if(result==null || result.size()==0){
				SearchableActivity.this.noResults();
			}
			else{
				SearchableActivity.this.setSearchResults(result);
			}
		}
	}
	
	private class SearchMoreStoriesTask extends AsyncTask<String, Void, ArrayList<Object> >{
		
		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			SearchableActivity.this.page+=1;
			FastoriesApi api = new FastoriesApi();
			return api.performSearch(params[0], SearchableActivity.this.page,5);
		}

		@Override
		protected void onPostExecute(ArrayList<Object> result){
			// A null or empty page leaves is_loading_more set, so this list requests no further
			// pages.
			if(result!=null && result.size()>0){
				// Extends the adapter that setSearchResults installed. Rows are added to its own
				// list, which also backs getCount, and the notify call redraws them.
				SearchItemAdapter adapter = (SearchItemAdapter)SearchableActivity.this.main_list.getAdapter();
				
				SearchableActivity.this.is_loading_more = false;
				adapter.getItems().addAll(result);
				adapter.notifyDataSetChanged();
				SearchableActivity.this.main_list.requestLayout();
			}
		}
	}
	
	/**
	 * Listeners are attached only here, so paging by scroll begins only after the first results
	 * exist.
	 */
	private void setSearchResults(ArrayList<Object> result){
		SearchItemAdapter adapter = new SearchItemAdapter(this,R.layout.story_list_item,result);
		this.main_list.setAdapter(adapter);
		this.main_list.setOnItemClickListener(this);
		this.main_list.setOnScrollListener(this);
	}

	private class SearchItemAdapter extends ArrayAdapter<Object> {
	    private ArrayList<Object> items;
	    private LayoutInflater inflater;

	    private SearchItemAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
		public int getCount() {
			return this.items.size();
		}
	    
		@Override
		public Object getItem(int index) {
			return items.get(index);
		}
		
		/**
		 * Returns the adapter's own list rather than a copy, so anyone who adds to it must call
		 * notifyDataSetChanged.
		 */
		public ArrayList<Object> getItems(){
			return this.items;
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // A recycled row carries its holder as its tag, so its views are looked up only
	            // when the row is first inflated.
	            ViewHolder viewHolder = new ViewHolder();
	            Object ob = items.get(position);
	            
	            if (v == null) {
	                v = inflater.inflate(R.layout.search_result_row, parent, false);
	                viewHolder.setTextUser((TextView)v.findViewById(R.id.search_result_text));
	                viewHolder.setUserPicture((ImageView)v.findViewById(R.id.search_user_or_story_icon));
	                v.setTag(viewHolder);
	            }
	            else{
	                viewHolder = (ViewHolder)v.getTag();
	            }
	                
	            // A User shows its name and photo; a Story shows its title and a fixed story icon.
	            if(ob instanceof User){
	            	viewHolder.getTextUser().setText(((User)ob).getName());
	            	if(((User)ob).getPhoto()!=null){
	            		String photoUrl = ((User)ob).getPhoto();
	            		// A photo value containing "graph.facebook", in any letter case, is used
	            		// as given. Any other value is treated as a path and gets a fixed host
	            		// prefix.
	            		if (!((User)ob).getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))
		            	{
	            			photoUrl = "http://media.example"+((User)ob).getPhoto();
		            	}
	            		SearchableActivity.this.imageManager.download(photoUrl,viewHolder.getUserPicture(),100);
	            	}
	            	else
	            		viewHolder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
	            }
	            else if(ob instanceof Story){
	            	viewHolder.getTextUser().setText(((Story)ob).getTitle());
	            	viewHolder.getUserPicture().setImageResource(R.drawable.icon_story_search);
	            }
	            return v;
	    }
	}
	
	/**
	 * Pressing Ok finishes this activity.
	 */
	private void noResults(){
		final AlertDialog alertDialog = new AlertDialog.Builder(SearchableActivity.this).create();
		alertDialog.setTitle("Fastories");
		alertDialog.setMessage(this.getString(R.string.no_search_results_text));
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			SearchableActivity.this.finish();
		}});
		alertDialog.setIcon(R.drawable.menu_mural);
		alertDialog.show(); 
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter_view, View view, int position, long idx) {
		SearchItemAdapter adapter = (SearchItemAdapter)adapter_view.getAdapter();
		Object item = adapter.getItem(position);

		// A Story opens its detail screen under "item_id"; a User opens its own under "user_id".
		if(item instanceof Story){
			Intent intent = new Intent(this,StoryDetailActivity.class);
			intent.putExtra("item_id", ((Story)item).getId());
			startActivity(intent);
		}
		else if(item instanceof User){
			//Open the selected user's details
			Intent it = new Intent(getApplicationContext(), UserDetailsActivity.class);
			Bundle bu = new Bundle();
			bu.putInt("user_id", ((User) item).getId());
			it.putExtras(bu);
			startActivity(it);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with rows 10 to 14 visible out of 15, 10 + 5 equals 15, so the last row is on
		// screen and one page request starts.
		int current_item = firstVisibleItem + visibleItemCount;
		if( current_item==totalItemCount && totalItemCount>0 && !this.is_loading_more){
			Log.i("Fastories", "Load More");
			this.is_loading_more = true;
			this.searchMoreTask = new SearchMoreStoriesTask();
			this.searchMoreTask.execute(this.query);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	/**
	 * Reads "save_history" with a default of false and returns its negation. Queries are therefore
	 * saved when the key is false or missing and skipped when it is true.
	 */
	private boolean isSearchSaveHistoryEnabled(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is_disabled = settings.getBoolean("save_history", false);
		return !is_disabled;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop so each visible period of
        // this screen is tracked.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
