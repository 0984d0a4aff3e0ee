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

/**
 * Shows the recent messages that user has exchanged.
 */
public class MessagesListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private PullToRefreshListView main_list;
	private GetMessagesTask messagesTask;
	private GetMoreMessagesTask moreMessagesTask;
	private ImageDownloader imageManager;
	private boolean is_refreshing = false;
	private boolean is_loading_more = false;

	/**
	 * On activity creation, we configure the ActionBar (logo, title, title size) and, also,
	 * the pull to refresh list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar().setTitle(getString(R.string.recent_messages).toUpperCase());

		// In order to change size of the ActionBar Title text we do next code.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android"); 
		// The system title view may not exist under ActionBarSherlock, so the lookup can return
		// null and the size change is then skipped.
		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if(actionBarTextView != null) {
			// setTextSize(float) takes scaled pixels (sp).
			actionBarTextView.setTextSize(12);
		}

		main_list = (PullToRefreshListView) findViewById(R.id.activity_messages_list_main_list);
		imageManager = new ImageDownloader();

		main_list.setTextPullToRefresh(getString(R.string.pull_to_refresh));
		main_list.setTextReleaseToRefresh(getString(R.string.release_to_refresh));
		main_list.setTextRefreshing(getString(R.string.updating));
		main_list.setOnScrollListener(this);
		main_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				is_refreshing = true;

				// Initialize the AsyncTask that will call FastoriesAPI.
				messagesTask = new GetMessagesTask();
				messagesTask.execute(GlobalVars.USER.getId());
			}
		});

		// Register an event for the Google Analytics system.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if(easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("View Page", "Messages", "UserID:" + GlobalVars.USER.getId(), null).build());
		}
	}

	/**
	 * When we resume to the activity, we need to get, again, the messages from the Server.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Initialize the AsyncTask that will call FastoriesAPI.
		messagesTask = new GetMessagesTask();
		messagesTask.execute(GlobalVars.USER.getId());
	}

	/**
	 * When we pressed an item from the ActionBar, we handle when pressed the <- item,
	 * for going back to the previous activity.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * When we read the messages from the server, this part of the code processes that list and binds it
	 * to the list that we had in activity.
	 * @param messages {@link ArrayList} of {@link Message}
	 */
	private void readMessagesComplete(ArrayList<Message> messages) {
		// A new adapter is built on every full load. The list passed in becomes the backing list
		// that later pages are appended to.
		MessagesAdapter adapter = new MessagesAdapter(this, R.layout.message_row, messages);

		// Set the adapter and set the item clicks.
		main_list.setAdapter(adapter);
		main_list.setOnItemClickListener(this);
	}

	/**
	 * When we click on a message row (to see the messages from a specific user) then we go to
	 * MessagesListFromUserActivity, that will show all the messages between the current user (USER) and other user.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the item by casting to the HeaderViewListAdapter.
		Message msg = (Message) ((HeaderViewListAdapter) parent.getAdapter()).getItem(position + 1);

		int other_user_id;
		String other_user_name;

		// The other participant is the recipient when the current user sent the message, otherwise
		// the sender.
		if(GlobalVars.USER.getId() == msg.getFromId()) {
			other_user_id = msg.getToId();
			other_user_name = msg.getToName();
		} else {
			other_user_id = msg.getFromId();
			other_user_name = msg.getFromName();
		}

		// Initialize the intent to go to MessagesListFromUserActivity and send the user information.
		Intent it = new Intent(this, MessagesListFromUserActivity.class);
		Bundle bu = new Bundle();
		bu.putInt("other_user_id", other_user_id);
		bu.putString("other_user_name", other_user_name);
		it.putExtras(bu);
		startActivity(it);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// If there's no scroll, we do nothing.
		if(totalItemCount <= visibleItemCount) {
			return;
		}

		// Check if we need to request a further page!
		int position = firstVisibleItem + visibleItemCount;
		// A further page is requested only when the last row is visible and no other page request
		// is running. is_loading_more stays set until a non-null page arrives, so a failed fetch
		// stops any further page requests.
		if(position == totalItemCount && totalItemCount > 0 && !is_loading_more) {
			Log.d("Fastories", "Load More");
			is_loading_more = true;
			// Read more messages from the server.
			moreMessagesTask = new GetMoreMessagesTask();
			moreMessagesTask.execute(GlobalVars.USER.getId());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * InnerClass that will be used to get the messages from the API. It is started the first time we get into the activity.
	 */
	private class GetMessagesTask extends AsyncTask<Integer, Void, ArrayList<Message>> {

		private ProgressDialog MyDialog;

		// Before doing the AsycnTask, we show a waiting dialog.
		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user and stays until onPostExecute runs.
			MyDialog = ProgressDialog.show(MessagesListActivity.this, null,  getString(R.string.loading), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}

		/**
		 * In background, we call the Fastories API, via FastoriesApi class. The page number is kept in GlobalVars.
		 */
		@Override
		protected ArrayList<Message> doInBackground(Integer... params) {
			// A full reload always restarts paging at page 1 in the shared GlobalVars counter, so
			// a refresh or resume resets any later "load more" to page 2.
			GlobalVars.MESSAGES_PAGE = 1;

			// Get a new instance of the FastoriesAPi.
			FastoriesApi api = new FastoriesApi();
			ArrayList<Message> final_message_list = api.getRecentMessageFeed(params[0], GlobalVars.MESSAGES_PAGE, 10);
			return final_message_list;
		}

		/**
		 * After doing all the request to the API, we show the messages on the list.
		 */
		@Override
		protected void onPostExecute(ArrayList<Message> messages) {
			if (MyDialog != null) {
				MyDialog.dismiss();
			}

			// Only a pull-to-refresh needs its header reset. The loads started from onResume do
			// not.
			if(is_refreshing) {
				main_list.onRefreshComplete();
			}

			// A null result leaves the current list unchanged, but the dialog and the refresh
			// header are still cleared.
			if (messages != null) {
				Log.i("Fastories", "Total Messages: " + messages.size());

				// We call the function to fill the list on the screen.
				readMessagesComplete(messages);
			}	
		}
	}

	/**
	 * InnerClass that will be used to get the next page of messages from the API.
	 */
	private class GetMoreMessagesTask extends AsyncTask<Integer, Void, ArrayList<Message>> {

		// In background, we get more messages from the server.
		@Override
		protected ArrayList<Message> doInBackground(Integer... params) {
			// The page counter is advanced before the request and is never rolled back, so a
			// failed page is skipped on the next scroll. Each page holds 10 messages.
			GlobalVars.MESSAGES_PAGE++;

			// Get a new instance of the FastoriesAPi.
			FastoriesApi api = new FastoriesApi();
			ArrayList<Message> final_message_list = api.getRecentMessageFeed(params[0], GlobalVars.MESSAGES_PAGE, 10);
			return final_message_list;
		}

		// After doing all the request to the API, we add the messages to the list.
		@Override
		protected void onPostExecute(ArrayList<Message> messages) {
			is_loading_more = false;
			if (messages != null) {
				// PullToRefreshListView wraps our adapter with its header, so the MessagesAdapter
				// has to be taken from the wrapper.
				HeaderViewListAdapter header_adapter = (HeaderViewListAdapter) main_list.getAdapter();
				is_loading_more = false;
				MessagesAdapter adapter = (MessagesAdapter) header_adapter.getWrappedAdapter();
				// The new messages are appended to the same list the adapter was built on, so
				// getCount() picks them up. notifyDataSetChanged() then redraws the rows.
				adapter.getItems().addAll(messages);
				adapter.notifyDataSetChanged();
				is_loading_more = false;
			}	
			else GlobalVars.MESSAGES_PAGE--;
		}
	}

	/**
	 * Inner class that will store the holder view for the message list rows.
	 */
	private class MessageViewHolder {
		private ImageView user_picture;
		private TextView user_name;
		private TextView message;
		private TextView message_date;
		private RelativeLayout message_panel;

		public MessageViewHolder() {}

		public void setUserPictureImageView(ImageView image) { this.user_picture = image; }
		public ImageView getUserPictureImageView() { return this.user_picture; }

		public void setUserNameTextView(TextView name) { this.user_name = name; }
		public TextView getUserNameTextView() { return this.user_name; }

		public void setMessageTextView(TextView msg) { this.message = msg; }
		public TextView getMessageTextView() { return this.message; }

		public void setMessageDateTextView(TextView date) { this.message_date = date; }
		public TextView getMessageDateTextView() { return this.message_date; }

		public void setNotificationPanel(RelativeLayout panel) { this.message_panel = panel; }
		public RelativeLayout getNotificationPanel() { return this.message_panel; }

	}

	/**
	 * Inner class that will provide the adapter for the list of messages.
	 */
	private class MessagesAdapter extends ArrayAdapter<Message> {

		private ArrayList<Message> items;
		private LayoutInflater inflater;

		/**
		 * Constructor of the list, which stores the inflater.
		 */
		private MessagesAdapter(Context context, int layoutResourceId, ArrayList<Message> items) {
			super(context, layoutResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Message getItem(int index) {
			return this.items.get(index);
		}
		
		public ArrayList<Message> getItems() {
			return this.items;
		}

		/**
		 * Allows to draw the items on the list. As its the heaviest resource in lists, we optimize the views and create them only if they are not previously created.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageViewHolder viewHolder = new MessageViewHolder();

			// Select the item.
			Message msg = this.items.get(position);

			// Only create a new row view if doesn't exists, using the MessageViewHolder.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.message_row, parent, false);
				viewHolder.setUserPictureImageView((ImageView) convertView.findViewById(R.id.message_row_user_picture));
				viewHolder.setUserNameTextView((TextView) convertView.findViewById(R.id.message_row_other_user_name));
				viewHolder.setMessageTextView((TextView) convertView.findViewById(R.id.message_row_message_message));
				viewHolder.setMessageDateTextView((TextView) convertView.findViewById(R.id.message_row_date_text));
				viewHolder.setNotificationPanel((RelativeLayout) convertView.findViewById(R.id.message_row_main_panel));
				convertView.setTag(viewHolder);
			} else {
				// The holder created above is discarded for recycled rows. The one stored in the
				// row's tag is used instead.
				viewHolder = (MessageViewHolder) convertView.getTag();
			}

			// If the notification/message isn't read, we change the background color of the row.
			if(!msg.isRead()) {
				viewHolder.getNotificationPanel().setBackgroundColor(getResources().getColor(R.color.Fastories_LighterGray));
			}
			else viewHolder.getNotificationPanel().setBackgroundColor(Color.TRANSPARENT);

			// Select if the image shown will be from the sender or from the receiver, dependent if the USER is the sender or the receiver.
			if(GlobalVars.USER.getId() == msg.getFromId()) {

				// If we have the user profile picture, we show it.
				if(msg.getToPhoto() != null) {
					String photoUrl = msg.getToPhoto();
					if(!msg.getToPhoto().toLowerCase().contains("graph.facebook".toLowerCase())) {
						photoUrl = "http://app-server.example" + msg.getToPhoto();
					}
					imageManager.download(photoUrl, viewHolder.getUserPictureImageView(), 150);
				} else {
					// If not, an "anonymous" image is shown.
					viewHolder.getUserPictureImageView().setImageResource(R.drawable.ic_no_photo);
				}

				// Shows the user name.
				if(msg.getToName() != null) {
					viewHolder.getUserNameTextView().setText(msg.getToName());
				}
			} else {

				// If we have the user profile picture, we show it.
				if(msg.getFromPhoto() != null) {
					String photoUrl = msg.getFromPhoto();
					if(!msg.getFromPhoto().toLowerCase().contains("graph.facebook".toLowerCase())) {
						photoUrl = "http://app-server.example" + msg.getFromPhoto();
					}
					imageManager.download(photoUrl, viewHolder.getUserPictureImageView(), 150);
				} else {
					// If not, an "anonymous" image is shown.
					viewHolder.getUserPictureImageView().setImageResource(R.drawable.ic_no_photo);
				}

				// Shows the user name.
				if(msg.getFromName() != null) {
					viewHolder.getUserNameTextView().setText(msg.getFromName());
				}
			}

			// Shows the last message that the user exchanged.
			if(msg.getMessage() != null) {
				viewHolder.getMessageTextView().setText(msg.getMessage());
			}

			// Shows the date, in Pretty Time format.
			String created_at = msg.getCreatedAt();

			// We remove the last ":" of the date, in order to be able to parse with SimpleDateFormat.
			int pos = created_at.lastIndexOf(":");
			StringBuilder b = new StringBuilder(created_at);
			b.replace(pos, pos + 1, "");
			created_at = b.toString();

			SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());

			try {
				Date convertedDate = formatter.parse(created_at);

				PrettyTime p = new PrettyTime();
				p.setLocale(Locale.getDefault());
				created_at = p.format(convertedDate);
				viewHolder.getMessageDateTextView().setText(created_at);
				viewHolder.getMessageDateTextView().setVisibility(View.VISIBLE);
			} catch (Exception e) {
				viewHolder.getMessageDateTextView().setVisibility(View.INVISIBLE);
			}

			return convertView;
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop so that Analytics measures the time on this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
