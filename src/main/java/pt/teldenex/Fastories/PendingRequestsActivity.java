/*
 * Shows the signed-in user's follow requests that are still awaiting approval, sorted by name,
 * with accept and refuse buttons on each row. onCreate starts GetPendingRequestsTask for
 * GlobalVars.USER's id, and its onPostExecute hands the list to setRequests. setRequests either
 * closes the screen with a toast when there is nothing to show, or binds a UserAdapter and the row
 * click that opens UserDetailsActivity. Each button carries the requester's id as a tag and starts
 * AcceptPendingRequestsTask or RefusePendingRequestsTask with the user's token. A true result
 * reloads the list through a new GetPendingRequestsTask stored in the shared field, which
 * onDestroy and the loading dialog cancel.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.ViewHolder;

public class PendingRequestsActivity extends SherlockFragmentActivity {

	private ListView main_list;
	/**
	 * Holds the most recent fetch task; accept and refuse replace it on each reload, so onDestroy
	 * and the loading dialog's cancel act on the latest one.
	 */
	private GetPendingRequestsTask getPendingRequestsTask;
	/**
	 * A single downloader serves the photos of every row.
	 */
	private ImageDownloader imageManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_requests);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
				.setLogo(getResources().getDrawable(R.drawable.f_logo));
		getSupportActionBar()
				.setTitle(getString(R.string.pending_requests).toUpperCase());

		// The title view is looked up by its platform name at runtime; when nothing with that id
		// is in this layout, findViewById returns null and the size change is skipped.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
		if (actionBarTextView != null) {
			// setTextSize(float) takes scaled pixels, so this is 12sp.
			actionBarTextView.setTextSize(12);
		}
		imageManager = new ImageDownloader();
		main_list = (ListView) findViewById(R.id.activity_pending_resquests_list);
		getPendingRequestsTask = new GetPendingRequestsTask();
		// Requires GlobalVars.USER to be set before this screen opens.
		getPendingRequestsTask.execute(GlobalVars.USER.getId());

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The label carries the user's id, e.g. "UserID:42".
		if (easyTracker != null)
			easyTracker.send(MapBuilder.createEvent("View Page", // Category
					"Pending follow requests", // Action
					"UserID:" + GlobalVars.USER.getId(), // Label (Campo opcional)
					null // Value (Campo opcional)
					).build());
	}

	// A list still loading when the screen goes is not shown on it; a recreated screen loads its own.
	@Override
	protected void onDestroy() {
		getPendingRequestsTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Attached only once a non-empty list has been bound in setRequests.
	 */
	private AdapterView.OnItemClickListener openUserDetails = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			UserAdapter adapter = (UserAdapter) parent.getAdapter();
			Intent it = new Intent(PendingRequestsActivity.this,
					UserDetailsActivity.class);
			Bundle bu = new Bundle();
			// getItem reads the adapter's own list, which setRequests sorted, so the position maps
			// to the sorted order and not to the order the server sent.
			bu.putInt("user_id", adapter.getItem(position).getId());
			it.putExtras(bu);
			startActivity(it);
		}
	};

	private class GetPendingRequestsTask extends
			AsyncTask<Integer, Void, ArrayList<User>> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			// Indeterminate dialog: the back key cancels it, but a touch outside does not.
			MyDialog = ProgressDialog
					.show(PendingRequestsActivity.this,
							null,
							PendingRequestsActivity.this
									.getString(R.string.loading), true);

			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Backing out while loading stops the fetch and closes the screen, because
					// without a list the screen has nothing to show.
					getPendingRequestsTask.cancel(true);
					PendingRequestsActivity.this.finish();
				}
			});
		}

		@Override
		protected ArrayList<User> doInBackground(Integer... params) {
			FastoriesApi myApi = new FastoriesApi();
			// params[0] is the user id passed to execute in onCreate or after an accept or refuse.
			return myApi.getUnapprovedFollowRequests(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<User> result) {
			// A null result is logged as 0 and then treated like an empty list.
			Log.i("Fastories", "Total: " + (result == null ? 0 : result.size()));
			if (MyDialog != null)
				MyDialog.dismiss();
			setRequests(result);
		}
	}

	private class AcceptPendingRequestsTask extends AsyncTask<Integer, Void, Boolean> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			MyDialog = ProgressDialog
					.show(PendingRequestsActivity.this,
							null,
							PendingRequestsActivity.this
									.getString(R.string.accepting_request), true);

			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling only stops this request and leaves the screen open; after a
					// cancel AsyncTask skips onPostExecute, so no reload happens.
					AcceptPendingRequestsTask.this.cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi myApi = new FastoriesApi();
			// params[0] is the requester's id taken from the button tag; the token identifies the
			// signed-in user.
			return myApi.approveFollowRequest(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (MyDialog != null)
				MyDialog.dismiss();
			// On true the list is fetched again so the handled row disappears; on false the list
			// stays as it was and no message is shown.
			if (result) {
				getPendingRequestsTask = new GetPendingRequestsTask();
				getPendingRequestsTask.execute(GlobalVars.USER.getId());
			}
		}
	}
	
	private class RefusePendingRequestsTask extends AsyncTask<Integer, Void, Boolean> {

		private ProgressDialog MyDialog;

		@Override
		protected void onPreExecute() {

			MyDialog = ProgressDialog
					.show(PendingRequestsActivity.this,
							null,
							PendingRequestsActivity.this
									.getString(R.string.refusing_request), true);

			MyDialog.setCancelable(true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					RefusePendingRequestsTask.this.cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi myApi = new FastoriesApi();
			// Same flow as accepting, with the refuse call on the API.
			return myApi.unapproveFollowRequest(params[0], GlobalVars.USER.getToken());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (MyDialog != null)
				MyDialog.dismiss();
			if (result) {
				getPendingRequestsTask = new GetPendingRequestsTask();
				getPendingRequestsTask.execute(GlobalVars.USER.getId());
			}
		}
	}

	/**
	 * Sorts and binds a non-empty list, or ends the screen when there are no requests left.
	 */
	private void setRequests(final ArrayList<User> result) {
		if (result == null || result.size() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_pending_resquests), 1).show();
			// This also runs after a reload, so accepting or refusing the last request shows the
			// toast and closes the screen.
			finish();
		} else {

			// Sorts in place by name, ignoring case: "ana" comes before "Bruno".
			Collections.sort(result, new Comparator<User>() {

				@Override
				public int compare(User first, User second) {
					return first.getName().compareToIgnoreCase(second.getName());
				}
			});

			// getView inflates the same row layout itself, so the resource id given here is only
			// what the superclass stores.
			UserAdapter taa = new UserAdapter(this,
					R.layout.user_row_pending_requests, result);
			main_list.setAdapter(taa);
			main_list.setOnItemClickListener(openUserDetails);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return (ret);
	}

	/**
	 * Keeps its own reference to the list; getCount and getItem read it directly.
	 */
	private class UserAdapter extends ArrayAdapter<User> {
		private ArrayList<User> items;
		private LayoutInflater inflater;

		private UserAdapter(Context context, int textViewResourceId,
				ArrayList<User> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public User getItem(int index) {
			return items.get(index);
		}

		/**
		 * One listener serves every row; the target user comes from the clicked button's tag, not
		 * from a position.
		 */
		private View.OnClickListener AcceptButtonClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AcceptPendingRequestsTask taskAprovePendingRequests = new AcceptPendingRequestsTask();
				// The tag holds the id set in getView; it goes through toString and
				// Integer.valueOf back to an Integer for execute.
				taskAprovePendingRequests.execute(Integer.valueOf(((Button) v)
						.getTag(R.id.pending_request_item).toString()));

			}
		};

		private View.OnClickListener RefuseButtonClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RefusePendingRequestsTask taskRefusePendingRequestsTask = new RefusePendingRequestsTask();
				taskRefusePendingRequestsTask.execute(Integer.valueOf(((Button) v)
						.getTag(R.id.pending_request_item).toString()));

			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is only kept when a row is inflated; a recycled row replaces it
			// with the holder in its tag.
			ViewHolder viewHolder = new ViewHolder();
			User us = items.get(position);

			// Recycled rows keep their old content, so every call below must reset the name,
			// photo, listeners and tags; for that reason the photo is set in both branches.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.user_row_pending_requests, parent, false);

				viewHolder
						.setTextUser((TextView) convertView
								.findViewById(R.id.user_row_pending_request_user_name));
				viewHolder
						.setUserPicture((ImageView) convertView
								.findViewById(R.id.user_row_pending_request_photo));
				viewHolder
						.setAcceptButton((Button) convertView
								.findViewById(R.id.user_row_pending_request_accept_button));
				viewHolder
						.setRefuseButton((Button) convertView
								.findViewById(R.id.user_row_pending_request_refuse_button));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.getTextUser().setText(us.getName());

			if (us.getPhoto() != null) {
				String photoUrl = us.getPhoto();
				// Relative photo paths are served by the app's own host
				if (!us.getPhoto().toLowerCase().contains("graph.facebook".toLowerCase()))
					photoUrl = "http://fastories.example" + us.getPhoto();

				imageManager.download(photoUrl, viewHolder.getUserPicture(), 100);
			} else
				viewHolder.getUserPicture().setImageResource(
						R.drawable.ic_no_photo);

			viewHolder.getAcceptButton().setOnClickListener(AcceptButtonClick);
			// A keyed tag is used so the id does not share the plain tag slot; each rebind
			// overwrites the previous row's id on a recycled button.
			viewHolder.getAcceptButton().setTag(R.id.pending_request_item,
					us.getId());

			viewHolder.getRefuseButton().setOnClickListener(RefuseButtonClick);
			viewHolder.getRefuseButton().setTag(R.id.pending_request_item,
					us.getId());

			return convertView;
		}
	}
	
	@Override public void onStart() {
	    super.onStart();
	    // activityStart here and activityStop in onStop go together to track how long the screen
	    // is visible.
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	  @Override public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }

}
