/*
 * Shows one story in a scrolling view and lets the user comment on it, pick an emotion badge for
 * it, remove comments or the story, and swipe to the story before or after it. On each resume the
 * story is fetched through FastoriesApi in a background task when a network is up; otherwise it is
 * read from GlobalVars, and a reduced offline view is built. Either way the content methods fill
 * the views found under rootView and end with setBadges, which closes the loading dialog opened in
 * onResume. The AsyncTask inner classes call the API off the main thread and refresh comments,
 * badges or the smiley icon in onPostExecute. Hosting activities receive events through Callbacks,
 * and the scroll view's swipe detector drives navigation.
 */
package pt.teldenex.Fastories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import pt.teldenex.Fastories.classes.Badge;
import pt.teldenex.Fastories.classes.Comment;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.utils.ActivitySwipeDetector;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.ImageDownloader;
import pt.teldenex.Fastories.utils.SwipeInterface;

public class StoryDetailFragment extends SherlockFragment implements SwipeInterface {
	/**
	 * Argument and intent extra keys, read in onResume and written by swipeLeft and swipeRight
	 * when they start the next detail screen.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String GO_TO_COMMENTS = "go_to_comments";
	public static final String DO_SLIDE_ANIM = "do_slide_anim";
	public static final String DO_ANIM_TO_LEFT = "do_anim_to_left";
	
	private ImageDownloader imageManager; //Image loader
	private boolean TwoPane = false; //Used to know if the content is being displayed in one pane or on two panes (Landscape view on tablets)
	private LinearLayout comments_panel; //Comments Panel
	private EditText comment_text_view; //Comment textview
	private boolean go_to_comments = false;
	private boolean do_slide_anim = false; //Do animation when changing story
	private boolean do_anim_to_left = false; //Animation direction
	private View rootView; //Fragment rootView
	/**
	 * Both stay 0 until a story is shown, and swipe navigation treats any value of 0 or less as no
	 * neighbour, so a swipe before loading ends shows the first or last page alert.
	 */
	private int previousFastory, nextFastory; //IDs of the previous and the following stories
	private SelectEmotionFragment emotion_fragment;
	private UserDetailsFragment user_fragment;
	private View fragment_panel;
	private ScrollView fragment_story_detail_scroll;
	/**
	 * Opened only on the online path of onResume, and closed through hideWaitingView at the end of
	 * setBadges or by DownloadStoryContentTask when the download fails.
	 */
	private ProgressDialog waitingDialog;
	/**
	 * These task fields only keep a reference to the last instance started; nothing here cancels
	 * or reads them afterwards.
	 */
	private GetUserBadgeInStoryTask getUserBadgeInStoryTask;
	private RemoveUserBadgeInStoryTask removeUserBadgeInStoryTask;
	private SetBadgeTask setBadgeTask;

	/** 
	 * A callback interface that the parent activity must implement
	 * to receive events from this fragment.
	 */	
	public interface Callbacks {
		public void jumpToUserProfile(int id);
		public void registerForContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
		public void createAlert(String title, String message);
		public void enableShareIntent(Story story);
		public void setStoryFavorite(boolean status);
		public void setSubtitle(String subtitle);
		public void isInOwnProfile(boolean inOwnProfile);
	}
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks storyDetailsCallbacks = new Callbacks() {
		@Override
		public void jumpToUserProfile(int id) {}
		@Override
		public void registerForContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {}
		@Override
		public void createAlert(String title, String message) {}
		@Override
		public void enableShareIntent(Story story) {}
		@Override
		public void setStoryFavorite(boolean status) {}
		@Override
		public void setSubtitle(String subtitle) {}
		@Override
		public void isInOwnProfile(boolean inOwnProfile) {}
	};
	/**
	 * The fragment's current callback object.
	 */
	private Callbacks mCallbacks = storyDetailsCallbacks;
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment.
	 */
	public StoryDetailFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared loader used for commenter photos in setComments; the story author's photo uses a
		// separate local loader.
		imageManager = new ImageDownloader();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement Callbacks keeps the no-op instance, so callback
		// events are silently dropped.
		if (activity instanceof Callbacks) {
			mCallbacks = (Callbacks) activity;
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Restores the no-op instance so late task results do not reach a detached activity.
		mCallbacks = storyDetailsCallbacks;
	}
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so returning to the screen reloads the story. Without an id
		// the activity is finished, though the flags below are still read.
		// go_to_comments is used by setComments, which the offline path reaches at once.
		go_to_comments = getArguments().getBoolean(GO_TO_COMMENTS, false);
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Story detail fragment shows the share content specified by the
			// fragment arguments.			
			Log.d("Fastories", "Story Id: " + getArguments().getInt(ARG_ITEM_ID));
			// Online path: the story comes from the API, and the blocking dialog stays up until
			// setBadges or the failure branch closes it.
			if(isOnline()){
				new DownloadStoryContentTask().execute(getArguments().getInt(ARG_ITEM_ID));
				waitingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
				waitingDialog.setCanceledOnTouchOutside(false);
				waitingDialog.setCancelable(false);
			}else{
				// Offline path: only a story already held in GlobalVars can be shown; any other id
				// ends the activity with the download error toast.
				Story story = GlobalVars.getFastoryById(getArguments().getInt(ARG_ITEM_ID));
				if(story != null){
					Log.d("Fastories", "Story Title: " + story.getTitle());
					setStoryContentInOfflineMode(story);
				}else{
					exit();	
				}
			}
		}else{
			getActivity().finish();
		}
		// The slide flags are set by swipeLeft and swipeRight; to the left pairs with a next story
		// and to the right with a previous one.
		do_slide_anim = getArguments().getBoolean(DO_SLIDE_ANIM, false);
		do_anim_to_left = getArguments().getBoolean(DO_ANIM_TO_LEFT, false);
		if(do_slide_anim)
		{
			if(do_anim_to_left) //From left to right
			{
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
			else
			{
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are built here, before onResume fills them, so the content methods can look up
		// children of rootView.
		rootView = inflater.inflate(R.layout.fragment_story_detail, container, false);

		comments_panel = (LinearLayout) rootView.findViewById(R.id.fragment_story_detail_comments_main_panel); //Assign comments panel to panel variable
		// Stays hidden until setComments receives at least one comment.
		comments_panel.setVisibility(View.GONE); //Hide comments panel
		fragment_story_detail_scroll = (ScrollView) rootView.findViewById(R.id.fragment_story_detail_scroll);
		//Side container only exists in the two pane layout
		if(rootView.findViewById(R.id.story_details_side_container) != null)
		{
			TwoPane = true;
			fragment_panel = rootView.findViewById(R.id.story_details_side_container);
			fragment_panel.setLongClickable(true);
			gestureScanner = new GestureDetector(getActivity(), new MyGestureDetector());
			fragment_panel.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureScanner.onTouchEvent(event);
				}
			});
		}
		// This fragment is passed as the SwipeInterface receiver, so swipes on the scroll view
		// reach swipeLeft, swipeRight, swipeUp and swipeBottom below.
		ActivitySwipeDetector swipe = new ActivitySwipeDetector(StoryDetailFragment.this);
		fragment_story_detail_scroll.setOnTouchListener(swipe);

		return rootView;

	}
	/**
	 * Fills every view for a story fetched online, starts the lookup of the user's own badge, and
	 * ends with setBadges, which closes the loading dialog.
	 */
	private void setStoryContent(Story story){
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// Set the view name
		if(easyTracker != null)
			easyTracker.send(MapBuilder.createEvent("View Page", "Fastory", story.getTitle(), null).build());
		// Kept for swipe navigation; a value of 0 or less makes the swipe show an alert instead of
		// opening a story.
		previousFastory = story.getPreviousFastory();
		nextFastory = story.getNextFastory();
		// Runs in parallel with the rest of this method and later swaps the smiley icon for the
		// user's chosen badge, if any.
		getUserBadgeInStoryTask = new GetUserBadgeInStoryTask();
		getUserBadgeInStoryTask.execute(story.getId());
		mCallbacks.enableShareIntent(story);
		mCallbacks.setSubtitle(story.getTitle());
		// Only ever sets the favourite state to true; nothing in this method clears it.
		if(story.userHasThisStoryAsFavorite(GlobalVars.USER.getId()))
			mCallbacks.setStoryFavorite(true);
		// True only when the story's author id equals the signed-in user's id.
		mCallbacks.isInOwnProfile(story.getUser().getId() == GlobalVars.USER.getId()); //Check if this is user's profile page to allow story deletion

		TextView story_title = (TextView) rootView.findViewById(R.id.fragment_story_detail_header_title); //Story title
		story_title.setText(story.getTitle());
		String created_at = story.getCreatedAt();
		// Drops the last colon so the timestamp can be parsed, e.g. a value ending in +01:00
		// becomes one ending in +0100.
		int pos = created_at.lastIndexOf(":");
		StringBuilder b = new StringBuilder(created_at);
		b.replace(pos, pos + 1, "");
		created_at = b.toString(); 
		TextView story_date = (TextView) rootView.findViewById(R.id.fragment_story_detail_header_date); //Story date
		SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
		try {
			Date convertedDate = formatter.parse(created_at);
			// PrettyTime turns the parsed date into relative wording in the device locale; a parse
			// failure hides the date but keeps its space (INVISIBLE).
			PrettyTime p = new PrettyTime();
			p.setLocale(Locale.getDefault());
			created_at = p.format(convertedDate);
			story_date.setText(created_at);
			story_date.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			story_date.setVisibility(View.INVISIBLE);
		}
		TextView story_content = (TextView) rootView.findViewById(R.id.fragment_story_detail_main_text); //Story description
		story_content.setText(story.getText());
		TextView story_user_name = (TextView) rootView.findViewById(R.id.fragment_story_detail_user_options_details_user_name); //Story user name
		story_user_name.setText(story.getUser().getName());
		// The user id stored as the tag is read back by UserClickListener.
		story_user_name.setTag(story.getUser().getId());
		story_user_name.setOnClickListener(UserClickListener);
		ImageView user_picture = (ImageView) rootView.findViewById(R.id.fragment_story_detail_user_options_details_picture);
		if(story.getUser().getPhoto() != null)
		{
			ImageDownloader imageManager = new ImageDownloader();
			String photoUrl = story.getUser().getPhoto();
			// Photo paths that already contain the graph host string are used as they are; any
			// other path is appended to the media host prefix.
			if(!(story.getUser().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase())))
				photoUrl = "http://media-host.example" + story.getUser().getPhoto();
			imageManager.download(photoUrl, user_picture, 100);
		}else{
			user_picture.setImageResource(R.drawable.ic_no_photo);
		}
		// It runs before comment_text_view is assigned, which is fine because its layout listener
		// only fires after this method has returned.
		setComments(story.getComments());
		comment_text_view = (EditText) rootView.findViewById(R.id.fragment_story_detail_footer_comment_text_box);
		// Both the text box and the send icon carry the story id as their tag, and the send
		// handlers parse it back into the id posted with the comment.
		comment_text_view.setTag(story.getId());

		ImageView send_icon = (ImageView) rootView.findViewById(R.id.fragment_story_detail_footer_send_icon); //Comment send icon
		send_icon.setClickable(true);
		send_icon.setTag(story.getId());
		send_icon.setOnClickListener(SendButtonListener);
		// The keyboard's Send action checks the same empty rule as SendButtonListener, but it does
		// not move focus on error.
		comment_text_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if(TextUtils.isEmpty(comment_text_view.getText())){
						comment_text_view.setError(getString(R.string.comment_empty_error));
					}else{
						comment_text_view.setError(null);
						new PostCommentTask(comment_text_view.getText().toString()).execute(Integer.parseInt(v.getTag().toString()));
					}
					handled = true;
				}
				return handled;
			}
		});
		ImageView smileys = (ImageView) rootView.findViewById(R.id.fragment_story_detail_options_options_smileys_windows); //Smileys icon
		smileys.setOnClickListener(OpenSmileysPopUp);
		// Must come last, because it also dismisses the loading dialog.
		setBadges(story.getBadges());
	}
	/**
	 * Offline twin of setStoryContent: it skips analytics, the own-badge lookup, share and
	 * own-profile callbacks, and routes the name, send and smiley taps to the offline alert.
	 */
	private void setStoryContentInOfflineMode(Story story){
		previousFastory = story.getPreviousFastory();
		nextFastory = story.getNextFastory();
		mCallbacks.setSubtitle(story.getTitle());
		if(story.userHasThisStoryAsFavorite(GlobalVars.USER.getId()))
			mCallbacks.setStoryFavorite(true);
		TextView story_title = (TextView) rootView.findViewById(R.id.fragment_story_detail_header_title); //Story title
		story_title.setText(story.getTitle());
		// Same colon removal and relative date formatting as the online path.
		String created_at = story.getCreatedAt();
		int pos = created_at.lastIndexOf(":");
		StringBuilder b = new StringBuilder(created_at);
		b.replace(pos, pos + 1, "");
		created_at = b.toString(); 
		TextView story_date = (TextView) rootView.findViewById(R.id.fragment_story_detail_header_date); //Story date
		SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
		try {
			Date convertedDate = formatter.parse(created_at);
			PrettyTime p = new PrettyTime();
			p.setLocale(Locale.getDefault());
			created_at = p.format(convertedDate);
			story_date.setText(created_at);
			story_date.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			story_date.setVisibility(View.INVISIBLE);
		}
		TextView story_content = (TextView) rootView.findViewById(R.id.fragment_story_detail_main_text); //Story description
		story_content.setText(story.getText());
		TextView story_user_name = (TextView) rootView.findViewById(R.id.fragment_story_detail_user_options_details_user_name); //Story user name
		story_user_name.setText(story.getUser().getName());
		story_user_name.setTag(story.getUser().getId());
		story_user_name.setOnClickListener(openFeatureNotAvailableOffline);
		ImageView user_picture = (ImageView) rootView.findViewById(R.id.fragment_story_detail_user_options_details_picture);
		if(story.getUser().getPhoto() != null)
		{
			ImageDownloader imageManager = new ImageDownloader();
			String photoUrl = story.getUser().getPhoto();
			if(!(story.getUser().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase())))
				photoUrl = "http://media-host.example" + story.getUser().getPhoto();
			imageManager.download(photoUrl, user_picture, 100);
		}else{
			user_picture.setImageResource(R.drawable.ic_no_photo);
		}
		setComments(story.getComments());
		comment_text_view = (EditText) rootView.findViewById(R.id.fragment_story_detail_footer_comment_text_box);
		comment_text_view.setTag(story.getId());

		ImageView send_icon = (ImageView) rootView.findViewById(R.id.fragment_story_detail_footer_send_icon); //Comment send icon
		send_icon.setClickable(true);
		send_icon.setTag(story.getId());
		send_icon.setOnClickListener(openFeatureNotAvailableOffline);
		// The comment box cannot take focus, so nothing can be typed while offline.
		comment_text_view.setFocusable(false);
		ImageView smileys = (ImageView) rootView.findViewById(R.id.fragment_story_detail_options_options_smileys_windows); //Smileys icon
		smileys.setOnClickListener(openFeatureNotAvailableOffline);
		// Shows the badge counts cached with the story and, through hideWaitingView, clears any
		// earlier dialog.
		setBadges(story.getBadges());
	}
	/**
	 * Rebuilds the badge strip from badges that have at least one result, sorted by count, or
	 * hides the strip when none do; in both cases it closes the loading dialog.
	 */
	private void setBadges(ArrayList<Badge> badges){
		LinearLayout badges_linear_layout = (LinearLayout) rootView.findViewById(R.id.fragment_story_details_badges_main_scroll_linear_layout);
		List<Badge> top_badges = new ArrayList<Badge>();
		// Zero-count badges are dropped, so a list such as counts 0, 3, 0 leaves a single entry.
		for(Badge badge : badges)
			if(badge.getNbOfResults() > 0)
				top_badges.add(badge);

		HorizontalScrollView badgesScrool = (HorizontalScrollView) rootView.findViewById(R.id.fragment_story_details_badges_main_scroll);
		if(top_badges.size() > 0){
			badgesScrool.setVisibility(View.VISIBLE);
			// Highest counts come first in the strip.
			sortBadgesByNumber(top_badges);
			AssetManager assetManager = getActivity().getAssets();
			LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				// A badge type is a 1-based position in the smileys asset listing, so type 3 uses
				// files[2].
				String[] files = assetManager.list("smileys");
				// Cleared only once assets are listed, so a listing failure leaves the old strip
				// in place.
				badges_linear_layout.removeAllViews();
				for(int i = 0; i < top_badges.size(); i++){
					int badgeType = top_badges.get(i).getType();
					Bitmap bmp = getBitmapImageFromAssets(files[badgeType - 1]);
					// A badge whose image fails to load is left out, while the others still show.
					if(bmp != null){
						View badge_item = inflater.inflate(R.layout.badge_item, null);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// Margins are raw pixels, not dp.
						lp.setMargins(5, 0, 5, 0);
						ImageView sm = (ImageView) badge_item.findViewById(R.id.badge_item_image);
						sm.setImageBitmap(bmp);
						TextView nb = (TextView) badge_item.findViewById(R.id.badge_item_number);
						nb.setText(String.valueOf(top_badges.get(i).getNbOfResults()));
						badges_linear_layout.addView(badge_item, lp);
						System.gc();
					}
				}
			} catch (Exception ex) {
				Log.d("Fastories", "setBadges: " + ex.getMessage());
			}
			hideWaitingView();
		}
		else{
			badgesScrool.setVisibility(View.GONE);
			hideWaitingView();
		}
	}
	private void sortBadgesByNumber(ArrayList<Badge> badges){
		Collections.sort(badges, new Comparator<Badge>(){
			public int compare(Badge lhs, Badge rhs) {
				return Integer.compare(rhs.getNbOfResults(), lhs.getNbOfResults());
			}
		});
	}
	/**
	 * Sorts in place by descending result count, e.g. counts 2, 7, 4 become 7, 4, 2.
	 */
	private void sortBadgesByNumber(List<Badge> badges){
		Collections.sort(badges, new Comparator<Badge>(){
			public int compare(Badge lhs, Badge rhs) {
				return Integer.compare(rhs.getNbOfResults(), lhs.getNbOfResults());
			}
		});
	}
	/*
	 * Open the select emotion window.
	 */
	private void openSmileysWindow(){
		// On one pane the picker opens as an activity whose result returns to onActivityResult
		// under request code 500; on two panes it is loaded into the side container instead.
		if(!TwoPane){
			Intent intent = new Intent(getActivity(), SelectEmotionActivity.class);
			startActivityForResult(intent, 500);
		}else{
			openSelectEmotionFragment();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The 500 must match the request code used in openSmileysWindow.
		if (requestCode == 500) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra gives -1, which getEmotionName turns into null, so nothing is
				// sent.
				int result = data.getIntExtra("selected_emotion", -1);
				String file_name = getEmotionName(result);
				if(file_name != null){
					// An asset name containing "delete" means the user cleared their badge; any
					// other name sets that badge using the 1-based index.
					if(file_name.contains("delete")){
						removeUserBadgeInStoryTask = new RemoveUserBadgeInStoryTask();
						removeUserBadgeInStoryTask.execute(getArguments().getInt(ARG_ITEM_ID));
					}else{
						setBadgeTask = new SetBadgeTask(file_name);
						setBadgeTask.execute(getArguments().getInt(ARG_ITEM_ID), result);
					}
				}
			}
		}
	}
	/*
	 * Get the emotion file name.
	 */
	private String getEmotionName(int selected_emotion){
		String s = null;
		try {
			AssetManager assetManager = getActivity().getAssets();
			String[] files = assetManager.list("smileys");
			s =  files[selected_emotion - 1];
		} catch (Exception ex) {
		}

		return s;
	}
	//Load bitmap to a definite size
	private Bitmap getBitmapImageFromAssets(String file_name){
		int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,70, getResources().getDisplayMetrics());
		Bitmap bitmap = null;
		try {
			AssetManager assetManager = getActivity().getAssets();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Setting the source density to low tells the decoder how to scale the image before it
			// is resized to the exact square below.
			opts.inDensity = DisplayMetrics.DENSITY_LOW; //DENSITY_LOW = 120; MEDIUM = 160; HIGH = 240
			java.io.InputStream asset = assetManager.open("smileys/"+file_name);
			bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(asset, null, opts), imageWidth, imageWidth, true);
			asset.close();
		} catch (Exception e) {
		}
		return bitmap;
	}
	private void openUserDetailsFragmentPage(int user_id){
		Bundle arguments = new Bundle();
		arguments.putInt("user_id", user_id);
		user_fragment = new UserDetailsFragment();
		user_fragment.setArguments(arguments);
		//Show user details fragment
		rootView.findViewById(R.id.story_details_side_container).setVisibility(View.VISIBLE);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.story_details_side_container, user_fragment).commit();
	}
	/**
	 * A new picker fragment replaces whatever the side container held, and the container is made
	 * visible.
	 */
	private void openSelectEmotionFragment(){
		emotion_fragment = new SelectEmotionFragment();
		//Show emotion fragment
		rootView.findViewById(R.id.story_details_side_container).setVisibility(View.VISIBLE);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.story_details_side_container, emotion_fragment).commit();
	}
	/**
	 * Rebuilds the comment rows below the panel's header and updates the count label; a null or
	 * empty list hides the panel.
	 */
	private void setComments(ArrayList<Comment> comments){
		// The scroll waits for a layout pass because the panel has no position until its rows are
		// measured.
		if(go_to_comments){
			fragment_story_detail_scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					int coords[] = new int[2];
					comments_panel.getLocationOnScreen(coords);
					fragment_story_detail_scroll.scrollTo(0, coords[1]);
					comment_text_view.requestFocus();
					// Once is enough; later layouts leave the scroll to the user.
					fragment_story_detail_scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
		if(comments != null && comments.size() > 0){
			comments_panel.setVisibility(View.VISIBLE);
			// Child 0 is kept, so only the previous comment rows are removed before the new ones
			// are added.
			comments_panel.removeViews(1, comments_panel.getChildCount() - 1); //Remove all comments
			//Reset comments number
			TextView nb_of_comments_text_view = (TextView) rootView.findViewById(R.id.fragment_story_detail_comments_total_comments_number);
			// Exactly one comment uses the singular word, e.g. "1 COMMENT", and any other count
			// uses the plural, e.g. "3 COMMENTS".
			if(comments.size() == 1)
				nb_of_comments_text_view.setText(String.valueOf(comments.size()) + " " + getString(R.string.comment).toUpperCase());
			else
				nb_of_comments_text_view.setText(String.valueOf(comments.size()) + " " + getString(R.string.comments).toUpperCase());

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 5, 0, 0);
			for (int i=0; i < comments.size(); i++ ) {
				//Add new comments
				View row = inflater.inflate(R.layout.comment_item, null);
				// The comment object on the tag lets the context menu handler find which comment
				// was pressed.
				row.setTag(comments.get(i)); //Assign the comment to a tag so that we can get its ID
				TextView comment_user_name = (TextView) row.findViewById(R.id.comment_item_main_panel_user_name);
				TextView comment_date = (TextView) row.findViewById(R.id.comment_item_main_panel_comment_date);
				TextView comment_text = (TextView) row.findViewById(R.id.comment_item_main_panel_comment_tex);
				ImageView comment_user_picture = (ImageView) row.findViewById(R.id.comment_item_main_panel_user_options_details_picture);
				comment_user_name.setText(comments.get(i).getUser().getName());
				// Long presses then reach onCreateContextMenu, which forwards them to the
				// activity.
				registerForContextMenu(row); // Register the comment row for context menu
				String created_at = comments.get(i).getCreatedAt();
				int pos = created_at.lastIndexOf(":");
				StringBuilder b = new StringBuilder(created_at);
				// Same colon removal as the story date, so comment timestamps share the story's
				// date format.
				b.replace(pos, pos + 1, "");
				created_at = b.toString();
				SimpleDateFormat formatter = new SimpleDateFormat(GlobalVars.STORY_DATE_FORMAT, Locale.getDefault());
				try {
					Date convertedDate = formatter.parse(created_at);
					PrettyTime p = new PrettyTime();
					p.setLocale(Locale.getDefault());
					created_at = p.format(convertedDate);
					comment_date.setText(created_at);
				} catch (Exception e) {
					// A date that fails to parse hides only that row's date.
					comment_date.setVisibility(View.INVISIBLE);
				}
				comment_text.setText(comments.get(i).getDescription());
				if(comments.get(i).getUser().getPhoto() != null){
					String photoUrl = comments.get(i).getUser().getPhoto();
					// Same host rule as the author photo: graph host paths are used as they are,
					// and others get the media host prefix.
					if(!(comments.get(i).getUser().getPhoto().toLowerCase().contains("graph.facebook".toLowerCase())))
						photoUrl = "http://media-host.example" + comments.get(i).getUser().getPhoto();
					imageManager.download(photoUrl, comment_user_picture, 150);
				}
				else
					comment_user_picture.setImageResource(R.drawable.ic_no_photo);
				comments_panel.addView(row, lp);
			}
		}else{
			// The header child is kept even while the panel is hidden, so later calls can still
			// remove from index 1.
			comments_panel.setVisibility(View.GONE);
			comments_panel.removeViews(1, comments_panel.getChildCount() - 1); //Remove all comments
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		//Trigger the actual callBack
		mCallbacks.registerForContextMenu(menu, v, menuInfo);
	}
	//In case the story couldn't be downloaded from the api, just exit the activity
	private void exit(){
		Toast.makeText(getActivity(), getString(R.string.download_story_error), Toast.LENGTH_SHORT).show();
		getActivity().finish();
	}
	/**
	 * Entry point for removing a comment; the story id is kept so the comment list can be reloaded
	 * afterwards.
	 */
	public void removeComment(int selected_story_id, int selected_comment_id){
		new RemoveCommentTask(selected_story_id).execute(selected_comment_id);
	}
	public void removeStory(int story_id){
		new RemoveStoryTask().execute(story_id);
	}
	/**
	 * Fetches the story by id; on success it fills the views, and on a null result it closes the
	 * dialog itself and leaves through exit.
	 */
	private class DownloadStoryContentTask extends AsyncTask<Integer, Void, Story>{
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Story doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getStoryFromId(params[0]);
		}
		@Override
		protected void onPostExecute(Story story){
			if(story != null){
				Log.d("Fastories", "Story Title: " + story.getTitle());
				setStoryContent(story);
			}
			else {
				if (waitingDialog != null)
					waitingDialog.dismiss();
				exit();
			}
		}
	}
	/**
	 * Reloads only the comments after one is posted or removed; a null result hides the panel
	 * through setComments.
	 */
	private class DownloadStoryCommentsTask extends AsyncTask<Integer, Void, ArrayList<Comment>>{
		@Override
		protected ArrayList<Comment> doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.getStoryComments(params[0], GlobalVars.USER.getToken());
		}
		@Override
		protected void onPostExecute(ArrayList<Comment> comments){
			setComments(comments);
		}
	}
	/**
	 * Sends the user's badge choice: args[0] is the story id, args[1] the 1-based emotion index,
	 * and file_path is the asset name shown on success.
	 */
	private class SetBadgeTask extends AsyncTask<Integer, Void, Boolean>{
		private String file_path;
		public SetBadgeTask(String file_path) {
			this.file_path = file_path;
		}
		@Override
		protected Boolean doInBackground(Integer... args) {
			Log.d("Fastories", "FilePath: " + file_path);
			Log.d("Fastories", "Story ID: " + args[0]);
			Log.d("Fastories", "Badge ID: " + args[1]);
			// The analytics event is sent from the background thread before the API call, so it is
			// recorded even if the call fails.
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if(easyTracker != null)
				easyTracker.send(MapBuilder.createEvent("Fastory", "First impression", "StoryID:" + args[0], null).build());
			FastoriesApi api = new FastoriesApi();
			return api.setUserBadgeInStory(GlobalVars.USER.getToken(), args[0], args[1]);
		}
		@Override
		protected void onPostExecute(Boolean res){
			Log.d("Fastories", "SetBadgeTask result: " + res);
			// On success the smiley icon shows the chosen emotion and the story's badge counts are
			// fetched again; on failure nothing changes.
			if(res){
				ImageView smileys = (ImageView) rootView.findViewById(R.id.fragment_story_detail_options_options_smileys_windows); //Smileys icon
				Bitmap img = getBitmapImageFromAssets(file_path);
				if(img != null)
					smileys.setImageBitmap(img);
				new GetStoryBadgesTask().execute(getArguments().getInt(ARG_ITEM_ID));
			}
		}
	}
	/**
	 * Looks up which badge the signed-in user gave this story; a result above 0 is a 1-based index
	 * into the smileys assets.
	 */
	private class GetUserBadgeInStoryTask extends AsyncTask<Integer, Void, Integer>{
		@Override
		protected Integer doInBackground(Integer... args) {
			Log.d("Fastories", "Story ID: " + args[0]);
			FastoriesApi api = new FastoriesApi();
			return api.getUserBadgeInStory(args[0], GlobalVars.USER.getId());
		}
		@Override
		protected void onPostExecute(Integer res){
			Log.d("Fastories", "SetUserSelectedBadge result: " + res);
			if(res > 0){
				ImageView smileys = (ImageView) rootView.findViewById(R.id.fragment_story_detail_options_options_smileys_windows); //Smileys icon
				try {
					AssetManager assetManager = getActivity().getAssets();
					String[] files = assetManager.list("smileys");
					// For example, a result of 2 loads files[1]; a listing or index failure is
					// logged and the default icon stays.
					Bitmap bmp = getBitmapImageFromAssets(files[res - 1]);
					if(bmp != null)
						smileys.setImageBitmap(bmp);
				} catch (Exception ex) {
					Log.d("Fastories", "SetUserSelectedBadge onPostExecute setBadge: " + ex.getMessage());
				}
			}
		}
	}
	/**
	 * Fetches fresh badge counts after the user's badge changes and redraws the strip only when
	 * the list is non-empty, so an empty result leaves the old strip showing.
	 */
	private class GetStoryBadgesTask extends AsyncTask<Integer, Void, ArrayList<Badge>>{
		@Override
		protected ArrayList<Badge> doInBackground(Integer... args) {
			Log.d("Fastories", "Story ID: " + args[0]);
			FastoriesApi api = new FastoriesApi();
			return api.getStoryBadges(args[0]);
		}
		@Override
		protected void onPostExecute(ArrayList<Badge> badges){
			if(badges != null && badges.size() > 0){
				Log.d("Fastories", "Badges Size: " + badges.size());
				setBadges(badges);
			}else{
				Log.d("Fastories", "Badges Size 0");
			}
		}
	}
	/*Opens the select emotion window when the smileys icon is clicked*/
	private View.OnClickListener OpenSmileysPopUp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSmileysWindow();
		}
	};
	/*Shows the offline message for features that need a connection*/
	private View.OnClickListener openFeatureNotAvailableOffline = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			featureNotAvailableOfflineMessage();
		}
	};
	/**
	 * Reads the author's user id from the tag set in setStoryContent and asks the activity to open
	 * that profile.
	 */
	private View.OnClickListener UserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			int user_id = (Integer) v.getTag();
			mCallbacks.jumpToUserProfile(user_id);
		}
	};
	private GestureDetector gestureScanner;
	/**
	 * Pixel and pixel-per-second thresholds for flings on the two-pane side panel.
	 */
	private static final int SWIPE_MIN_DISTANCE = 6;
	private static final int SWIPE_MAX_OFF_PATH = 125;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	/**
	 * Only a right fling has an effect, closing the side panel and removing its fragment; the
	 * other directions are only logged, and false is always returned, so the fling is never
	 * consumed.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Too much vertical drift cancels the fling, e.g. a move from y 100 to y 300
				// drifts 200, which is over 125.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d("Fastories", "Left Swipe");
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d("Fastories", "Right Swipe");
					fragment_panel.setVisibility(View.GONE);
					// The panel holds the user's page or the emotion picker, whichever was opened last.
					getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.story_details_side_container)).commit();
				}else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d("Fastories", "Up Swipe");
				}  else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d("Fastories", "Down Swipe");
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}
	}
	/**
	 * Posts the typed comment using the story id from the icon's tag; empty text shows an error
	 * and moves focus to the box instead.
	 */
	private View.OnClickListener SendButtonListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(TextUtils.isEmpty(comment_text_view.getText())){
				comment_text_view.setError(getString(R.string.comment_empty_error));
				comment_text_view.requestFocus();
			}else{
				comment_text_view.setError(null);
				new PostCommentTask(comment_text_view.getText().toString()).execute(Integer.parseInt(v.getTag().toString()));
			}
		}
	};
	/**
	 * Posts a comment behind a blocking dialog and, on success, clears the box, hides the keyboard
	 * and reloads the comments.
	 */
	private class PostCommentTask extends AsyncTask<Integer, Void, Boolean>{
		private String comment;
		private ProgressDialog MyDialog;
		private int story_id;
		public PostCommentTask(String comment) {
			this.comment = comment;
		}

		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending_comment), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if(easyTracker != null)
				easyTracker.send(MapBuilder.createEvent("Fastory", "Comment", null, null).build());
			
			// Saved here so onPostExecute can reload the comments of the same story.
			story_id = params[0];
			FastoriesApi api = new FastoriesApi();
			return api.postComment(params[0], GlobalVars.USER.getToken(), comment);
		}
		@Override
		protected void onPostExecute(Boolean res){
			if(MyDialog != null)
				MyDialog.dismiss();
			if(res){
				comment_text_view.setText(""); //Clear text after sending comment
				//Close keyboard
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden for whichever view currently holds focus.
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				new DownloadStoryCommentsTask().execute(story_id);
			}
			else
				mCallbacks.createAlert(getActivity().getString(R.string.Comment), getActivity().getString(R.string.comment_error));
		}
	}
	/*
	 * Remove a specified comment  from a story
	 */
	private class RemoveCommentTask extends AsyncTask<Integer, Void, Boolean>{
		private ProgressDialog MyDialog;
		private int story_id;
		public RemoveCommentTask(int story_id) {
			this.story_id = story_id;
		}
		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.removing_comment), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.removeComment(params[0], GlobalVars.USER.getToken());
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(MyDialog != null)
				MyDialog.dismiss();
			if(res){
				Toast.makeText(getActivity(), getActivity().getString(R.string.comment_removed), Toast.LENGTH_SHORT).show();
				new DownloadStoryCommentsTask().execute(story_id);
			}
			else
				mCallbacks.createAlert(getActivity().getString(R.string.Comment), getActivity().getString(R.string.comment_delete_error));
		}
	}
	/**
	 * Clears the user's badge; on success the smiley icon returns to its default and the badge
	 * counts are fetched again.
	 */
	private class RemoveUserBadgeInStoryTask extends AsyncTask<Integer, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Integer... args) {
			Log.d("Fastories", "Story ID: " + args[0]);
			FastoriesApi api = new FastoriesApi();
			return api.removeUserBadgeInStory(GlobalVars.USER.getToken(), args[0]);
		}
		@Override
		protected void onPostExecute(Boolean res){
			Log.d("Fastories", "RemoveUserBadgeInStoryTask result: " + res);
			if(res){
				ImageView smileys = (ImageView) rootView.findViewById(R.id.fragment_story_detail_options_options_smileys_windows); //Smileys icon
				smileys.setImageResource(R.drawable.ic_action_smileys);
				new GetStoryBadgesTask().execute(getArguments().getInt(ARG_ITEM_ID));
			}
		}
	}
	/*
	 * Remove a specified story from the user history
	 */
	private class RemoveStoryTask extends AsyncTask<Integer, Void, Boolean>{
		private ProgressDialog MyDialog;
		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(getActivity(), null, getString(R.string.removing_history), true);
			MyDialog.setCanceledOnTouchOutside(false);
			MyDialog.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			FastoriesApi api = new FastoriesApi();
			return api.removeStory(params[0], GlobalVars.USER.getToken());
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(MyDialog != null)
				MyDialog.dismiss();
			if(res){
				Toast.makeText(getActivity(), getActivity().getString(R.string.story_removed), Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			else{
				mCallbacks.createAlert(getActivity().getString(R.string.history), getActivity().getString(R.string.story_delete_error));
				getActivity().finish();
			}
		}
	}
	/**
	 * Opens the previous story in a new detail activity and finishes this one, with the slide to
	 * the right chosen through the extras; without a previous story it shows an alert.
	 */
	@Override
	public void swipeRight(View v) {
		if(previousFastory > 0){
			Intent detailIntent = new Intent(getActivity(), StoryDetailActivity.class);
			detailIntent.putExtra(StoryDetailFragment.ARG_ITEM_ID, previousFastory);
			detailIntent.putExtra(StoryDetailFragment.DO_SLIDE_ANIM, true); //Set animation
			detailIntent.putExtra(StoryDetailFragment.DO_ANIM_TO_LEFT, false);  //Set right direction animation
			getActivity().startActivity(detailIntent);
			getActivity().finish();
		}else{
			Log.i("Fastories","No more previous stories");

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle("Fastories");
			alertDialog.setMessage(getString(R.string.reached_first_page));
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			alertDialog.setIcon(R.drawable.menu_mural);
			alertDialog.show();
		}
	}
	/**
	 * Mirror of swipeRight for the next story, with the slide to the left; without a next story
	 * the last page alert is shown.
	 */
	@Override
	public void swipeLeft(View v) {
		if(nextFastory > 0){
			Intent detailIntent = new Intent(getActivity(), StoryDetailActivity.class);
			detailIntent.putExtra(StoryDetailFragment.ARG_ITEM_ID, nextFastory);
			detailIntent.putExtra(StoryDetailFragment.DO_SLIDE_ANIM, true); //Set animation
			detailIntent.putExtra(StoryDetailFragment.DO_ANIM_TO_LEFT, true);  //Set left direction animation
			getActivity().startActivity(detailIntent);
			getActivity().finish();
		}else{
			Log.i("Fastories","No more next stories");

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle("Fastories");
			alertDialog.setMessage(getString(R.string.reached_last_page));
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			alertDialog.setIcon(R.drawable.menu_mural);
			alertDialog.show();
		}
	}
	/**
	 * Both vertical swipes scroll by the amount given by the detector, so its sign sets the
	 * direction.
	 */
	@Override
	public void swipeBottom(View v, int amount) {
		fragment_story_detail_scroll.smoothScrollBy(0, amount);

	}
	@Override
	public void swipeUp(View v, int amount) {
		fragment_story_detail_scroll.smoothScrollBy(0, amount);
	}
	/**
	 * Safe to call more than once; it only dismisses the dialog opened in onResume, if one was
	 * created.
	 */
	public void hideWaitingView(){
		if(waitingDialog != null)
			waitingDialog.dismiss();
	}
	/**
	 * True when an active network exists and is connected or connecting; it says nothing about
	 * reaching the API.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	/**
	 * Alert shown for taps on the name, send and smiley views while the story is shown offline.
	 */
	public void featureNotAvailableOfflineMessage(){
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

		// Setting Dialog Title
		alertDialog.setTitle("Fastories");

		// Setting Dialog Message
		alertDialog.setMessage("You need to be online to be able to use this feature!");

		// Setting OK Button
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setIcon(R.drawable.f_logo);
		// Showing Alert Message
		alertDialog.show();
	}
}
