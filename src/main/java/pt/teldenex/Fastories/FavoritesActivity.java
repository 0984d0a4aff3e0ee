/*
 * Shows the signed-in user's favorite stories in a list and lets the user remove them. onCreate
 * starts GetUserDetailsTask with the id of GlobalVars.USER, and its onPostExecute hands the
 * fetched User to setContent, which either binds the favorites to StoryAdapter or closes the
 * screen. Each row stores ids in view tags so the shared listeners can open the story or author
 * screen. The heart icon runs RemoveStoryToFavoriteTask, which on success updates GlobalVars and
 * starts a new GetUserDetailsTask to rebuild the list. The task field always points at the latest
 * load so exit() can cancel it.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class FavoritesActivity extends SherlockFragmentActivity{

	
	/**
	 * One downloader instance serves every row, so all avatar loads go through it.
	 */
	private ImageDownloader imageManager;
	private ListView main_list;
	/**
	 * Replaced after each successful removal, so exit() cancels the load that is currently
	 * running.
	 */
	private GetUserDetailsTask task;
	
	/**
	 * Reads the author id that getView stores as the tag of the user-name view; the Integer cast
	 * assumes only such tagged views use this listener.
	 */
	private View.OnClickListener UserClickListener = new View.OnClickListener() {					

		@Override
		public void onClick(View v) {
			int user_id = (Integer)v.getTag();
			Intent it = new Intent (FavoritesActivity.this, UserDetailsActivity.class); 
			Bundle bu = new Bundle();
			bu.putInt("user_id", user_id);
			it.putExtras(bu);
			startActivity(it);
		}
	};
	
	/**
	 * Same pattern as the user listener: the title view's tag holds the story id, which is passed
	 * on as the "item_id" extra.
	 */
	private View.OnClickListener showStoryClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			int story_id = (Integer)v.getTag();
			Intent detailIntent = new Intent(FavoritesActivity.this, StoryDetailActivity.class);
			detailIntent.putExtra("item_id", story_id);
			startActivity(detailIntent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Base UI */
		setContentView(R.layout.activity_favorites);
		
		/* Header modification */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(this.getString(R.string.favorites).toUpperCase());
		// Looks up the platform's own action-bar title view by resource name; when it isn't found,
		// findViewById returns null and the text size is left alone.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);

		if (actionBarTextView != null) {
		    actionBarTextView.setTextSize(12);
		}
		
		/* declaration */
		this.imageManager = new ImageDownloader();
		this.main_list = (ListView)findViewById(R.id.activity_favorites_main_list);
		
		/* get user data */
        task = new GetUserDetailsTask();
		// GlobalVars.USER must already be set before this screen opens, because its id and token
		// drive every request here.
		task.execute(GlobalVars.USER.getId());
		
		/* Google Analytics */
		EasyTracker easyTracker = EasyTracker.getInstance(this);
        if(easyTracker != null){
        	easyTracker.send(MapBuilder
        			.createEvent("View Page",		// Event category
        					"Favorites",   		// Event action
        					"UserID:"+GlobalVars.USER.getId(),          // Event label
        					null)            			// Event value		  
        					.build()
        					);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up button just finishes this activity; every other item goes to the base class.
		boolean retval = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retval = true;
			break;	
		default:
			retval =  super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}
	
	private void setContent(User us){	
				
		// A null user or zero favorites leads to noFavoriteStories, which finishes the activity,
		// so the list is only shown when it has rows.
		if(us != null && us.getNbOfFavoriteStories()>0){
			/* adapter */
	 		StoryAdapter adapter = new StoryAdapter(this, R.layout.story_list_item_compressed_with_favorite_icon, us.getFavoriteStories());
			
			/* fill list */
			main_list.setAdapter(adapter);
		}
		else{					
			this.noFavoriteStories();
		}
	}
	
	private class StoryAdapter extends ArrayAdapter<Story>{

		/**
		 * Keeps the list it was given, and getCount and getItem read straight from it.
		 */
		private ArrayList<Story> items;
		private LayoutInflater inflater;
		
		private StoryAdapter(Context context, int textViewResourceID, ArrayList<Story> items) {
			super(context, textViewResourceID, items);
			this.items = items;
			this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}
		
		@Override
		public Story getItem(int index) {
			return this.items.get(index);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new holder is built on every call but is swapped for the one stored in the tag
			// whenever convertView is reused.
			ViewHolder viewHolder = new ViewHolder();
			final Story st = this.items.get(position);

			if (convertView == null) {

				convertView = this.inflater.inflate(R.layout.story_list_item_compressed_with_favorite_icon, parent, false);

				viewHolder.setTextTitle((TextView)convertView.findViewById(R.id.story_list_item_compressed_story_title));
				viewHolder.setTextUser((TextView)convertView.findViewById(R.id.story_list_item_compressed_user_name));
				viewHolder.setTextDate((TextView)convertView.findViewById(R.id.story_list_item_compressed_story_date));
				viewHolder.setIsFavorite((ImageView)convertView.findViewById(R.id.story_list_item_compressed_favorite_button));
				viewHolder.setUserPicture((ImageView)convertView.findViewById(R.id.story_list_item_compressed_user_photo));
				viewHolder.setTextCommentsNumber((TextView)convertView.findViewById(R.id.story_list_item_compressed_comment_number));

				/* saves in the tag for fast reuse */
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			/* drop the last ':' (timezone offset) so the date format can parse it */
			String created_at = st.getCreatedAt();
			// For a value ending in an offset such as "+01:00", the last colon belongs to the
			// offset, so the string ends up with "+0100".
			int pos = created_at.lastIndexOf(":");
			StringBuilder b = new StringBuilder(created_at);
			b.replace(pos, pos+1, "");
			created_at = b.toString();
			
			// The parsed date is shown as relative text by PrettyTime in the device locale. If
			// parsing fails, the view is set INVISIBLE rather than GONE, so it keeps its space in
			// the row.
			SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());

			try{
				Date convertedDate = formatter.parse(created_at);
				PrettyTime p = new PrettyTime();
				p.setLocale(Locale.getDefault());
				created_at = p.format(convertedDate);
				
				viewHolder.getTextDate().setText(created_at);
				viewHolder.getTextDate().setVisibility(View.VISIBLE);
			}
			catch(Exception e){
				viewHolder.getTextDate().setVisibility(View.INVISIBLE);
			}
			viewHolder.getTextUser().setText(st.getUser().getName());
			// The id tags set here are what UserClickListener and showStoryClickListener read back
			// on click.
			viewHolder.getTextUser().setTag(st.getUser().getId());
			viewHolder.getTextUser().setOnClickListener(UserClickListener);
			viewHolder.getTextTitle().setText(st.getTitle());
			viewHolder.getTextTitle().setTag(st.getId());
			viewHolder.getTextTitle().setOnClickListener(showStoryClickListener);
			viewHolder.getTextCommentsNumber().setText(String.valueOf(st.getNbOfComments()));

			// A null photo shows the placeholder. Values containing "graph.facebook" are already
			// full URLs and are used as they are; anything else is treated as a path on the app's
			// server and gets the host prefixed.
			if(st.getUser().getPhoto()!=null){
				String photoUrl = st.getUser().getPhoto();
				if(!(st.getUser().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))){
					photoUrl = "http://app.example" + st.getUser().getPhoto();
				}
				imageManager.download(photoUrl, viewHolder.getUserPicture(), 100);
			}
			else{
				viewHolder.getUserPicture().setImageResource(R.drawable.ic_no_photo);
			}	
			
			// Only the selected icon is set here; the non-selected icon is set by
			// RemoveStoryToFavoriteTask after a successful removal.
			if(st.userHasThisStoryAsFavorite(GlobalVars.USER.getId())){
 				viewHolder.getIsFavorite().setImageResource(R.drawable.ic_action_favorite_selected);
			}
			
			// A final copy lets the anonymous listener reach this row's holder.
			final ViewHolder vh = viewHolder;
			viewHolder.getIsFavorite().setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					Log.i("Fastories", "isStoryFavorite("+st.getId()+"): "+GlobalVars.isStoryFavorite(st.getId()));
					// Checked again at click time, so a click does nothing unless the story is
					// currently a favorite of this user.
					if(st.userHasThisStoryAsFavorite(GlobalVars.USER.getId())){
						new RemoveStoryToFavoriteTask(vh.getIsFavorite()).execute(st.getId());
					}
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Shows a short notice and then leaves, because an empty favorites screen is never displayed.
	 */
	private void noFavoriteStories(){
		Toast.makeText(this, FavoritesActivity.this.getString(R.string.no_favorite_stories), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * Called when the loading dialog is cancelled or the load returns null; it stops the current
	 * load before closing.
	 */
	private void exit(){
		task.cancel(true);
		Toast.makeText(this, FavoritesActivity.this.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity tracking is paired with the start and stop lifecycle calls.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private class GetUserDetailsTask extends AsyncTask<Integer, Void, User>{

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			// Indeterminate dialog: the back key cancels it and triggers exit(), but a touch
			// outside does not.
			MyDialog = ProgressDialog.show(FavoritesActivity.this, null, FavoritesActivity.this.getString(R.string.loading), true);
			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					FavoritesActivity.this.exit();
				}

			});
		}

		@Override
		protected User doInBackground(Integer... params) {			
			FastoriesApi api = new FastoriesApi();
			// Runs off the UI thread; a null result is treated as failure in onPostExecute.
			return api.getUserDetails(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(User us) {			
			// The dialog is dismissed before either outcome, because both paths may finish the
			// activity.
			if(MyDialog != null)
				MyDialog.dismiss();
			if(us != null){
				FavoritesActivity.this.setContent(us);
			}
			else
				FavoritesActivity.this.exit();
		}

	}
	
	/**
	 * The request is a toggle, but this task only starts for stories already marked as favorite,
	 * so in practice it removes them.
	 */
	private class RemoveStoryToFavoriteTask extends AsyncTask<Integer, Void, Boolean>{

			
		private ProgressDialog waiting;
		private int story_id;
		private ImageView is_favorite;
		
		public RemoveStoryToFavoriteTask(ImageView is_favorite){
			this.is_favorite = is_favorite;
		}
		
		@Override
		protected void onPreExecute() {
			waiting = ProgressDialog.show(FavoritesActivity.this, null, FavoritesActivity.this.getString(R.string.removing_favorite), true);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Stored so that onPostExecute, on the UI thread, knows which story to drop from
			// GlobalVars.
			story_id = params[0];
			FastoriesApi api = new FastoriesApi(FavoritesActivity.this);
			boolean res = api.toogleStoryToFavorite(story_id, GlobalVars.USER.getToken());
			return res;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.i("Fastories", "API RemoveStoryToFavorite: "+success);
			if(waiting != null)
				waiting.dismiss();
			// On failure only the dialog closes and nothing else changes. On success the local
			// cache and the icon are updated and the list is reloaded; if no favorites remain,
			// setContent finishes the activity.
			if(success){
				GlobalVars.deleteFavoriteStory(story_id);
				is_favorite.setImageResource(R.drawable.ic_action_favorite_non_selected);
				// The field is reassigned so that a later exit() cancels this newer load rather
				// than the finished one.
				task = new GetUserDetailsTask();
				task.execute(GlobalVars.USER.getId());
			}
		}
	}
}
