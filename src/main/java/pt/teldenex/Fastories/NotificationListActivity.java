/*
 * Shows the signed-in user's notifications in a pull-to-refresh list, loads more pages as the user
 * scrolls to the bottom, and opens the related user or story when a row is tapped. Each resume or
 * pull fetches page 1 (10 items) through FastoriesApi on a background task and replaces the
 * adapter. Reaching the end of the list fetches the next page into the same adapter's backing
 * list. The page counter lives in the shared GlobalVars.NOTIFICATIONS_PAGE: the first-page task
 * resets it, the load-more task advances it and rolls it back when a fetch returns null. Row
 * rendering and tap handling both branch on the notification's verb code (1 to 6) and cast its
 * content to the matching subtype, while a tap also marks that notification read on the server.
 */
package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.Comment;
import pt.teldenex.Fastories.classes.Notification;
import pt.teldenex.Fastories.classes.NotificationAddFavorite;
import pt.teldenex.Fastories.classes.NotificationComment;
import pt.teldenex.Fastories.classes.NotificationFollow;
import pt.teldenex.Fastories.classes.NotificationPostStory;
import pt.teldenex.Fastories.classes.NotificationRequestFollow;
import pt.teldenex.Fastories.classes.NotificationStoryShare;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;

/**
 * Acts as its own item-click and scroll listener, so taps and the end-of-list check are handled by
 * methods on this activity.
 */
public class NotificationListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	
	private PullToRefreshListView main_list;
	/**
	 * Set only when a load was started by the pull gesture, so the first-page task knows to close
	 * the pull header when it finishes.
	 */
	private boolean is_refreshing = false;
	/**
	 * Guards onScroll so at most one load-more task runs at a time; it is cleared in that task's
	 * onPostExecute.
	 */
	private boolean is_loading_more = false;
	private ImageDownloader imageManager;
	
	/**
	 * Each run creates a new task instance in these fields, since an AsyncTask can be executed
	 * only once.
	 */
	private GetNotificationsTask NotificationsTask;
	private GetMoreNotificationsTask MoreNotificationsTask;
	private SetNotificationAsRead setAsReadTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.notifications).toUpperCase());
		
		// Looks up the platform's own action bar title view by resource name; if no such id exists
		// the lookup yields 0 and findViewById returns null, hence the null check before shrinking
		// the text.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
        if (actionBarTextView != null) {
            actionBarTextView.setTextSize(12);
        }
		
		main_list = (PullToRefreshListView) findViewById(R.id.activity_notification_list_main_list);
		imageManager = new ImageDownloader();
        
        main_list.setTextPullToRefresh(getString(R.string.pull_to_refresh));
        main_list.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
        main_list.setTextRefreshing(getString(R.string.updating));
        
        main_list.setOnScrollListener(this);
		main_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				is_refreshing = true;
				NotificationsTask = new GetNotificationsTask();
				NotificationsTask.execute(GlobalVars.USER.getId());
			}
		});
		
		EasyTracker easyTracker = EasyTracker.getInstance(NotificationListActivity.this);
		if (easyTracker != null) {
			// MapBuilder.createEvent().build() returns a Map of event fields and values
			// that are set and sent with the hit.
			easyTracker.send(MapBuilder.createEvent("View Page", "Notifications", "UserID:" + GlobalVars.USER.getId(), null).build());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the foreground, so the list is rebuilt from
		// page 1 each time and any later pages loaded by scrolling are dropped.
		NotificationsTask = new GetNotificationsTask();
		NotificationsTask.execute(GlobalVars.USER.getId());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button just closes this activity, returning to whatever screen launched it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Loads the first page behind a modal dialog that can't be dismissed by tapping outside or
	 * pressing back.
	 */
	private class GetNotificationsTask extends AsyncTask<Integer, Void, ArrayList<Notification>>{
		private ProgressDialog MyDialog;
		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(NotificationListActivity.this, null, getString(R.string.loading), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		
		@Override
		protected ArrayList<Notification> doInBackground(Integer... params) {
			// Runs on the background thread; resetting the shared counter here means the next
			// load-more task requests page 2.
			GlobalVars.NOTIFICATIONS_PAGE = 1;
			FastoriesApi api = new FastoriesApi();
			// Arguments are the user id, the page number and a page size of 10.
			return api.getUserNotifications(params[0], GlobalVars.NOTIFICATIONS_PAGE, 10);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Notification> notifications) {
			// The dialog is dismissed on every outcome; when the result is null the current
			// adapter and rows stay on screen unchanged.
			if (MyDialog != null)
				MyDialog.dismiss();
			
			if (is_refreshing)
				main_list.onRefreshComplete();
			
			if (notifications != null) {
				Log.i("Fastories", "Total Notifica\ufffd\ufffd\ufffd\ufffdes: " + notifications.size());
				readNotificationsComplete(notifications);
			}
		}
		
	}
	
	/**
	 * Each call installs a new adapter over the given list, replacing all rows; that same list
	 * object is what load-more later appends to.
	 */
	private void readNotificationsComplete(ArrayList<Notification> notifications){
		NotificationAdapter adapter = new NotificationAdapter(NotificationListActivity.this, R.layout.notification_row, notifications);
         
		main_list.setAdapter(adapter);
		main_list.setOnItemClickListener(NotificationListActivity.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// PullToRefreshListView wraps the adapter in a HeaderViewListAdapter for its pull header,
		// so the parent's adapter is cast to that wrapper type here.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
		Notification not = (Notification) adapter.getItem(position + 1);
		
		int verb = not.getVerb();
		
		// The read flag is sent to the server for every verb, but the row's isRead state and
		// background color stay as they are until the list is reloaded.
		setAsReadTask = new SetNotificationAsRead();
		setAsReadTask.execute(not.getId());
		System.gc();
		
		// Verb 1 (follow) and 6 (follow request) open the follower's profile; 2 (favorite), 3
		// (comment), 4 (posted story) and 5 (shared story) open the story detail screen. Each
		// branch does nothing when the content or its referenced object is null, and any other
		// verb opens nothing.
		if(verb == 1){
			NotificationFollow content = (NotificationFollow) not.getNotificationContent();
			if(content != null && content.getFollower() != null){
				
	    		Intent it = new Intent(NotificationListActivity.this, UserDetailsActivity.class);
	    		// The user screen reads its id from a Bundle under "user_id", while the story
	    		// screens take "item_id" directly on the intent.
	    		Bundle bu = new Bundle();
	    		bu.putInt("user_id", content.getFollower().getId());
	    		it.putExtras(bu);
	    		startActivity(it);
			}
		}
		else if(verb == 2){
			NotificationAddFavorite content = (NotificationAddFavorite) not.getNotificationContent();
			if(content != null && content.getTarget() != null){
				Story story = (Story) content.getTarget();
				Intent detailIntent = new Intent(NotificationListActivity.this, StoryDetailActivity.class);
        		detailIntent.putExtra("item_id", story.getId());
        		startActivity(detailIntent);
			}
		}
		else if(verb == 3){
			NotificationComment content = (NotificationComment) not.getNotificationContent();
			if(content != null && content.getObject() != null){
				Story story = (Story) content.getObject();
				Intent detailIntent = new Intent(NotificationListActivity.this, StoryDetailActivity.class);
        		detailIntent.putExtra("item_id", story.getId());
        		startActivity(detailIntent);
			}
		}
		else if(verb == 4){
			NotificationPostStory content = (NotificationPostStory) not.getNotificationContent();
			if(content != null && content.getStory() != null){
				Intent detailIntent = new Intent(NotificationListActivity.this, StoryDetailActivity.class);
        		detailIntent.putExtra("item_id", content.getStory().getId());
        		startActivity(detailIntent);
			}
		}
		else if(verb == 5){
			NotificationStoryShare content = (NotificationStoryShare) not.getNotificationContent();
			if(content != null && content.getSharedStory() != null){
				Intent detailIntent = new Intent(NotificationListActivity.this, StoryDetailActivity.class);
        		detailIntent.putExtra("item_id", content.getSharedStory().getId());
        		startActivity(detailIntent);
			}
		}
		else if(verb == 6){
			NotificationRequestFollow content = (NotificationRequestFollow) not.getNotificationContent();
			if(content != null && content.getFollower() != null){
				Intent it = new Intent(NotificationListActivity.this, UserDetailsActivity.class);
	    		Bundle bu = new Bundle();
	    		bu.putInt("user_id", content.getFollower().getId());
	    		it.putExtras(bu);
	    		startActivity(it);
			}
		}
	}
	
	/**
	 * Keeps its own reference to the list handed to ArrayAdapter so getCount, getItem and getItems
	 * all read the one list the load-more task appends to.
	 */
	private class NotificationAdapter extends ArrayAdapter<Notification> {
        private ArrayList<Notification> items;
        private LayoutInflater inflater;

        private NotificationAdapter(Context context, int layoutResourceId, ArrayList<Notification> items) {
          super(context, layoutResourceId, items);
          this.items = items;
          this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
        	return items.size();
        }

        @Override
        public Notification getItem(int index) {
        	return items.get(index);
        }
        public ArrayList<Notification> getItems() {
            return items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // A holder is created on every call but only kept when a new row is inflated; recycled
          // rows reuse the holder stored in their tag.
          NotificationViewHolder viewHolder = new NotificationViewHolder();
          final Notification nt = items.get(position);
          
          if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_row, parent, false);
            
            viewHolder.setUserPictureImageView((ImageView) convertView.findViewById(R.id.notification_row_user_picture));
            viewHolder.setNotificationMessageTextView((TextView) convertView.findViewById(R.id.notification_row_notification_message));
            viewHolder.setNotificationDateTextView((TextView) convertView.findViewById(R.id.notification_row_date_text));
            viewHolder.setNotificationPanel((RelativeLayout) convertView.findViewById(R.id.notification_row_main_panel));
            
            convertView.setTag(viewHolder);
          } 
          else{
        	  viewHolder = (NotificationViewHolder) convertView.getTag();	
          }
          
          // Both branches set a color because a recycled row may still carry the previous item's
          // background: unread rows get the lighter gray, read rows turn transparent.
          if(!nt.isRead()){
        	  viewHolder.getNotificationPanel().setBackgroundColor(getResources().getColor(R.color.Fastories_LighterGray));
          }
          else viewHolder.getNotificationPanel().setBackgroundColor(Color.TRANSPARENT);
          
          if(nt.getAuthor().getPhoto() != null){
        	  String photoUrl = nt.getAuthor().getPhoto();
        	  // Photo paths containing "graph.facebook" are used as they are; all others are
        	  // treated as server-relative and get the app host prepended before download at size
        	  // 150.
        	  if(!nt.getAuthor().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))
        		  photoUrl = "http://app-host.example" + nt.getAuthor().getPhoto();
        	  
        	  imageManager.download(photoUrl, viewHolder.getUserPictureImageView(), 150);
          }
          else{
        	  viewHolder.getUserPictureImageView().setImageResource(R.drawable.ic_no_photo);
          }
          
          // Removes only the last colon so the string matches STORY_DATE_FORMAT; for instance, a
          // value ending in +01:00 ends in +0100 afterwards. The value must be non-null and
          // contain a colon, since this step runs before the try below.
          String created_at = nt.getCreatedAt();
          int pos = created_at.lastIndexOf(":");
          StringBuilder b = new StringBuilder(created_at);
          b.replace(pos, pos + 1, "");
          created_at = b.toString();
          SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
          
          try {
              // On success PrettyTime turns the date into a relative phrase in the default locale;
              // any failure hides the date with INVISIBLE, which keeps its space so the row layout
              // does not shift.
              Date convertedDate = formatter.parse(created_at);
              PrettyTime p = new PrettyTime();
              p.setLocale(Locale.getDefault());
              created_at = p.format(convertedDate);
              viewHolder.getNotificationDateTextView().setText(created_at);
              viewHolder.getNotificationDateTextView().setVisibility(View.VISIBLE);
          }
          catch (Exception e) {
        	  viewHolder.getNotificationDateTextView().setVisibility(View.INVISIBLE);
          }
          
          int verb = nt.getVerb();
          Log.i("Fastories", "Verb:" + verb);
          // For a follow, the wording depends on whether the followed user is the signed-in user:
          // "you" phrasing for self, otherwise the followed user's name is appended. Names are
          // bolded through Html.fromHtml.
          if(verb == 1){
        	  NotificationFollow content = (NotificationFollow) nt.getNotificationContent();
        	  
        	  if(content.getFollowed().getId() == GlobalVars.USER.getId()){
        		  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + content.getFollower().getName() + "</b> " + getString(R.string.start_follow_you)));
        	  }
        	  else{
        		  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + content.getFollower().getName() + "</b> " + getString(R.string.start_follow) + " " + content.getFollowed().getName()));
        	  }
          }
          else if(verb == 2){
        	  NotificationAddFavorite content = (NotificationAddFavorite) nt.getNotificationContent();
        	  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + content.getProfile().getName() + "</b> " + getString(R.string.add_story_to_favorites)));
          }
          else if(verb == 3){
        	  NotificationComment content = (NotificationComment) nt.getNotificationContent();
        	  Comment ct = content.getComment();
        	  
        	  // The commenter's name and comment text come from the Comment object inside the
        	  // content rather than from the notification's author.
        	  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + ct.getUser().getName() + "</b> " + getString(R.string.commented) + ": \"" + ct.getDescription() + "\""));
          }
          else if(verb == 4){
        	  NotificationPostStory content = (NotificationPostStory) nt.getNotificationContent();
        	  Story st = content.getStory();
        	  
        	  // Unlike the other verbs, the actor's name here is the notification author, followed
        	  // by the story title in quotes.
        	  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + nt.getAuthor().getName() + "</b> " + getString(R.string.published_a_story) + ": \"" + st.getTitle() + "\""));
          }
          else if(verb == 5){
        	  NotificationStoryShare content = (NotificationStoryShare) nt.getNotificationContent();
        	  // The quoted message is appended only when hasMessage reports one, so a share
        	  // without a message ends after the fixed text.
        	  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + content.getFrom().getName() + "</b>" + " " + getString(R.string.shared_a_story_with_you) + (content.hasMessage() ? ": \"" + content.getMessage() + "\"" : "")));
          }
          else if(verb == 6){
        	  NotificationRequestFollow content = (NotificationRequestFollow) nt.getNotificationContent();
        	  viewHolder.getNotificationMessageTextView().setText(Html.fromHtml("<b>" + content.getFollower().getName() + "</b> " + getString(R.string.wants_to_follow)));
          }
          else{
        	  // Unknown verbs clear the text so a recycled row does not keep the previous item's
        	  // message.
        	  viewHolder.getNotificationMessageTextView().setText("");
          }
          
          return convertView;
        }
    }
	
	/**
	 * Caches a row's child views in the row's tag, so getView can skip repeated findViewById
	 * lookups when a row is recycled.
	 */
	private class NotificationViewHolder {
		private ImageView user_picture;
		private ImageView notification_action_image;
		private TextView notification_message;
		private TextView notification_date;
		private RelativeLayout notification_panel; 
		public NotificationViewHolder(){}
		public void setUserPictureImageView(ImageView image){ user_picture = image; }
		public ImageView getUserPictureImageView(){ return user_picture; }
		
		public void setNotificationActionImageView(ImageView image){ notification_action_image = image; }
		public ImageView getNotificationActionImageView(){ return notification_action_image; }
		
		public void setNotificationMessageTextView(TextView comment){ notification_message = comment; }
		public TextView getNotificationMessageTextView(){ return notification_message; }
		
		public void setNotificationDateTextView(TextView date){ notification_date = date; }
		public TextView getNotificationDateTextView(){ return notification_date; }
		
		public void setNotificationPanel(RelativeLayout panel){ notification_panel = panel; }
		public RelativeLayout getNotificationPanel(){ return notification_panel; }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// position equals totalItemCount once the last item is on screen; requiring totalItemCount
		// > visibleItemCount keeps a list that fits on one screen from paging. Example: first 5,
		// visible 7, total 12 gives 12, so loading starts.
		int position = firstVisibleItem + visibleItemCount;
		if(totalItemCount > visibleItemCount && position == totalItemCount && totalItemCount > 0){
			if(!is_loading_more){
				Log.d("Fastories", "Load More");
				is_loading_more = true;
				MoreNotificationsTask = new GetMoreNotificationsTask();
				MoreNotificationsTask.execute(GlobalVars.USER.getId());
			}
		}	
	}
	
	private class GetMoreNotificationsTask extends AsyncTask<Integer, Void, ArrayList<Notification>>{
		
		@Override
		protected ArrayList<Notification> doInBackground(Integer... params) {
			// Advances the shared counter before fetching, so after a first load it requests page
			// 2, then 3, and so on.
			GlobalVars.NOTIFICATIONS_PAGE++;
			FastoriesApi api = new FastoriesApi();
			return api.getUserNotifications(params[0], GlobalVars.NOTIFICATIONS_PAGE, 10);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Notification> notifications) {
			// The flag is cleared first so the next scroll to the end can trigger again; on a null
			// result the counter is stepped back so that page is requested again next time.
			is_loading_more = false;
			if(notifications != null){
				HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
				is_loading_more = false;
				NotificationAdapter adapter = (NotificationAdapter) header_adapter.getWrappedAdapter();
				// Appends into the adapter's backing list and then notifies it, so existing rows
				// keep their place and the new ones appear below.
				adapter.getItems().addAll(notifications);
				adapter.notifyDataSetChanged();
				
				is_loading_more = false;
			}
			else GlobalVars.NOTIFICATIONS_PAGE--;
		}
	}
	
	/**
	 * Sends the notification id with the signed-in user's token; the server's answer is only
	 * logged and nothing on screen is updated.
	 */
	private class SetNotificationAsRead extends AsyncTask<Integer, Void, Boolean> {	
		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.setNotificationAsRead(params[0], GlobalVars.USER.getToken());
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			Log.i("Fastories", "SetNotificationAsRead: " + res);
		}
	}
	
	@Override
    public void onStart() {
      super.onStart();
      // Analytics session tracking is started here and stopped in onStop, following the activity's
      // visible lifetime.
      EasyTracker.getInstance(NotificationListActivity.this).activityStart(this);
    }
	@Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(NotificationListActivity.this).activityStop(this);
    }
}
