/*
 * Shows the paged message thread between the signed-in user and one other user in a
 * pull-to-refresh list. onResume and the pull gesture run GetMessagesTask, which sets the page
 * counter in GlobalVars back to 1 and replaces the list adapter. Scrolling to the bottom runs
 * GetMoreMessagesTask, which raises that same counter and appends the next page of 10 to the
 * current adapter's list, so a first-page load must have set an adapter before any append. Rows
 * are bound by MessagesAdapter through a MessageViewHolder kept in each row's tag, and the options
 * menu opens a compose screen for the same user.
 */
package pt.teldenex.Fastories;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.Message;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;

public class MessagesListFromUserActivity extends SherlockFragmentActivity  
	implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Set by the pull listener so that GetMessagesTask knows to close the refresh header when its
	 * result arrives.
	 */
	private boolean is_refreshing = false;
	/**
	 * Stops onScroll from starting a second load-more task while one is still running;
	 * GetMoreMessagesTask.onPostExecute clears it.
	 */
	private boolean is_loading_more = false;
	/**
	 * Filled from the intent extras; it stays 0 when the extra is absent.
	 */
	private int other_user_id = 0;
	private String other_user_name = "";
	
	private PullToRefreshListView main_list;
	private ImageDownloader imageManager;
	private GetMessagesTask messagesTask;
	private GetMoreMessagesTask moreMessagesTask;

	private Menu menu;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_list_from_user);

		Bundle extras = getIntent().getExtras();
		
		// Each extra is optional, so the field defaults above remain when a key is missing.
		if(extras.containsKey("other_user_id")) other_user_id = extras.getInt("other_user_id");
		if(extras.containsKey("other_user_name")) other_user_name = extras.getString("other_user_name");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.messages_with_user).toUpperCase()+" "+other_user_name.toUpperCase());
		
		// The action bar title view is found through the platform id "action_bar_title" so its
		// text can be shrunk; the lookup can return nothing, hence the null check below.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");

		TextView title = (TextView) findViewById(actionBarTitleId);
		if (title != null) {
			title.setTextSize(12);
		}

		main_list = (PullToRefreshListView) findViewById(R.id.activity_messages_list_from_user);
		imageManager = new ImageDownloader();

		/** Pull to refresh label strings **/
		main_list.setTextPullToRefresh(getString(R.string.pull_to_refresh));
		main_list.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
		main_list.setTextRefreshing(getString(R.string.updating));

		main_list.setOnScrollListener(this);
		// A pull reloads page 1 from scratch, the same way onResume does, and replaces any
		// appended pages.
		main_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				is_refreshing = true;
				messagesTask = new GetMessagesTask();
				messagesTask.execute(GlobalVars.USER.getId(), other_user_id);
			}
		});

		//Google Analytics
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if(easyTracker!=null) easyTracker.send(MapBuilder.createEvent("View Page",     // Event category (required)  
				"Messages",  // Event action (required)  
				"UserID:"+GlobalVars.USER.getId(), // Event label  
				null)            // Event value 
		.build());

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs each time the activity returns to the foreground, so coming back from the compose
		// screen reloads the first page.
		messagesTask = new GetMessagesTask();
		messagesTask.execute(GlobalVars.USER.getId(), other_user_id);
	}

	/**
	 * Shows the messages loaded by the messages task in the list
	 * @param messages
	 */
	private void readMessagesComplete(ArrayList<Message> messages) {
		// Each call builds a new adapter, which drops any appended pages; GetMoreMessagesTask
		// later gets this adapter back by unwrapping main_list's adapter as a
		// HeaderViewListAdapter.
		MessagesAdapter adapter = new MessagesAdapter(this, R.layout.message_row, messages);
		main_list.setAdapter(adapter);
		main_list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//Loads more items when it reaches the list bottom
		int current_position = firstVisibleItem+visibleItemCount;
		// Requiring more items than fit on screen keeps a short list that never scrolls from
		// paging on its own.
		if(totalItemCount>visibleItemCount && current_position == totalItemCount 
				&& totalItemCount > 0 && this.is_loading_more==false) { 
			Log.d("Fastories", "Load More");
			this.is_loading_more = true;
			moreMessagesTask = new GetMoreMessagesTask(); 
			moreMessagesTask.execute(GlobalVars.USER.getId(), other_user_id);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onStart() {
		super.onStart();

		//Google Analytics  
		EasyTracker.getInstance(this).activityStart(this);  
	}

	@Override
	public void onStop() {
		super.onStop();

		//Google Analytics       
		EasyTracker.getInstance(this).activityStop(this);   
	}


	private class GetMessagesTask extends AsyncTask<Integer, Void, ArrayList<Message>> {
		
		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			// The modal, non-cancelable dialog blocks the screen until the first page returns.
			MyDialog = ProgressDialog.show(MessagesListFromUserActivity.this,null,getString(R.string.loading), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}

		@Override
		protected ArrayList<Message> doInBackground(
				Integer... params) {
			// Resets the shared counter so the next load-more request asks for page 2.
			GlobalVars.MESSAGES_PAGE_FROM_USER = 1;
			FastoriesApi api = new FastoriesApi();
			// The arguments are the signed-in user id, the other user id, the page number and a
			// page size of 10.
			return api.getUserMessagesFeed(params[0], params[1], GlobalVars.MESSAGES_PAGE_FROM_USER, 10);
		}

		@Override
		protected void onPostExecute(ArrayList<Message> messages) {	
			if (MyDialog != null)
				MyDialog.dismiss();

			// The refresh header is closed only when a pull started this load.
			if(is_refreshing==true) { main_list.onRefreshComplete(); }

			// A null result leaves the list as it was.
			if(messages != null) {
				Log.i("Fastories", "Total Messages: "+messages.size());
				readMessagesComplete(messages);
			}

		}
	}

	private class GetMoreMessagesTask extends AsyncTask<Integer, Void, ArrayList<Message>> {

		@Override
		protected ArrayList<Message> doInBackground(
				Integer... params) {
			// The counter is raised before the request, so the first scroll after a fresh load
			// fetches page 2.
			GlobalVars.MESSAGES_PAGE_FROM_USER++;
			FastoriesApi api = new FastoriesApi();
			return api.getUserMessagesFeed(params[0], params[1], GlobalVars.MESSAGES_PAGE_FROM_USER, 10);
		}

		@Override
		protected void onPostExecute(ArrayList<Message> messages) {	
			is_loading_more = false;
			if(messages != null) {
				// The list hands back its adapter wrapped for header views, so the MessagesAdapter
				// is unwrapped from it.
				HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
				is_loading_more = false;
				MessagesAdapter adapter = (MessagesAdapter) header_adapter.getWrappedAdapter();
				// Appends to the same ArrayList that getCount and getItem read, then
				// notifyDataSetChanged redraws the list with the new rows.
				adapter.getItems().addAll(messages);
				adapter.notifyDataSetChanged();
				is_loading_more = false;
			}
			else GlobalVars.MESSAGES_PAGE_FROM_USER--;
		}

	}
	
	// Create an array adapter to populate the list view
	private class MessagesAdapter extends ArrayAdapter<Message> {

		/**
		 * The same list handed to super; getCount, getItem and getView read it directly, and
		 * GetMoreMessagesTask appends to it.
		 */
		private ArrayList<Message> items;

		private LayoutInflater inflater;

		private MessagesAdapter(Context context, int textViewResourceId, 
				ArrayList<Message> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Message getItem(int position) {
			return items.get(position);
		}

		public ArrayList<Message> getItems() {
			return items;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			MessageViewHolder viewHolder = new MessageViewHolder();
			Message message = items.get(position);

			// New rows are inflated from message_row_large; the layout id given to the constructor
			// is only passed on to super.
			if (convertview == null) {
				convertview = inflater.inflate(R.layout.message_row_large, parent,false);  

				//Sets all views on the view holder
				viewHolder.setUserPictureImageView((ImageView) convertview.findViewById(R.id.message_row_user_picture));
				viewHolder.setUserNameTextView((TextView) convertview.findViewById(R.id.message_row_other_user_name));
				viewHolder.setMessageTextView((TextView)convertview.findViewById(R.id.message_row_message_message));
				viewHolder.setMessageDateTextView((TextView)convertview.findViewById(R.id.message_row_date_text));
				viewHolder.setNotificationPanel((RelativeLayout)convertview.findViewById(R.id.message_row_main_panel));

				//Set the Holder to the row Tag
				convertview.setTag(viewHolder);
			}
			else {
				//get back the holder
				viewHolder = (MessageViewHolder) convertview.getTag();
			} 

			// Both branches set a color because a recycled row keeps the background of the message
			// it last showed; unread messages get the lighter gray.
			if(message.isRead()!=true) {
				viewHolder.getNotificationPanel().setBackgroundColor(getResources().getColor(R.color.Fastories_LighterGray));
			}
			else viewHolder.getNotificationPanel().setBackgroundColor(Color.TRANSPARENT);

			//Set Message Sender Pic
			if(message.getFromPhoto() != null) {
				String photo_url = message.getFromPhoto();
				// A photo path without "graph.facebook" in it, ignoring case, is treated as
				// relative and prefixed with the app host; a path that contains it is used as is.
				if(!message.getFromPhoto().toLowerCase().contains( ("graph.facebook").toLowerCase())) {
					photo_url = "http://app-host.example"+message.getFromPhoto();
				}
				imageManager.download(photo_url, viewHolder.getUserPictureImageView(), 150);
			}
			else {
				viewHolder.getUserPictureImageView().setImageResource(R.drawable.ic_no_photo);
			}

			//Set Message Sender Name
			if(message.getFromName() != null) { viewHolder.getUserNameTextView().setText(message.getFromName()); }

			//Set Message Text
			if(message.getMessage() != null) {
				viewHolder.getMessageTextView().setText(message.getMessage());
			}

			//Set Message Date
			String created_at = message.getCreatedAt();
			// Removes only the last colon, so a trailing offset written as +01:00 becomes +0100
			// before parsing with STORY_DATE_FORMAT.
			int pos = created_at.lastIndexOf(":");
			StringBuilder sb = new StringBuilder(created_at);
			sb.replace(pos, pos+1, "");
			created_at = sb.toString();
			// The parsed date is turned into a relative phrase in the device locale by PrettyTime.
			SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());			
			try {
				Date convertedDate = formatter.parse(created_at);
				PrettyTime prettyTime = new PrettyTime();
				prettyTime.setLocale(Locale.getDefault());
				created_at  = prettyTime.format(convertedDate);
				viewHolder.getMessageDateTextView().setText(created_at);
				viewHolder.getMessageDateTextView().setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// Any parse or format failure hides the date with INVISIBLE, so the row keeps its
				// space for it.
				viewHolder.getMessageDateTextView().setVisibility(View.INVISIBLE);
			}

			return convertview;
		}

	}

	//Holds the main view layout views
	private class MessageViewHolder { 
		/**
		 * Holds the row's child views, found once at inflation, so that recycled rows skip
		 * findViewById.
		 */
		private ImageView user_picture;
		private TextView user_name;
		private TextView message;
		private TextView message_date;
		private RelativeLayout message_panel;

		public MessageViewHolder() { }

		public void setUserPictureImageView(ImageView image) { user_picture = image; } 
		public ImageView getUserPictureImageView() { return user_picture; }
		
		public void setUserNameTextView(TextView name) { user_name = name; }
		public TextView getUserNameTextView() { return user_name; }
		
		public void setMessageTextView(TextView msg) { message = msg; }
		public TextView getMessageTextView() { return message; }
		
		public void setMessageDateTextView(TextView date) { message_date = date; }
		public TextView getMessageDateTextView() { return message_date; }
		
		public void setNotificationPanel(RelativeLayout panel) { message_panel = panel; }
		public RelativeLayout getNotificationPanel() { return message_panel; }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.messages_view_top_menu, menu);
		// Keeps the inflated menu in the menu field.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		// The up arrow in the action bar closes this screen and returns to the previous one.
		case android.R.id.home:
			this.finish();
			break;

		case R.id.send_message_option:
			sendMessageIntent();
			break;
		}
		return true;
	}
	
	/**
	 * Opens the compose screen addressed to the other user by to_user_id and name; when it closes,
	 * onResume reloads the thread.
	 */
	private void sendMessageIntent() {
		Log.i("Fastories","Should send message!");
		Intent intent = new Intent(MessagesListFromUserActivity.this, SendNewMessageActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("to_user_id",other_user_id);
		extras.putString("other_user_name", other_user_name);
		intent.putExtras(extras);
		startActivity(intent);
	}
}
