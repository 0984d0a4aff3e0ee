/*
 * onCreate makes the database adapter and loads any stored user into USER, so screens can read
 * GlobalVars.USER without going through the preferences; saveUserData updates both together.
 * Public static fields carry paging counters, totals, cached lists and receivers that the screens
 * share for the life of the process. The parsers build model objects through private helpers
 * (userFrom, storyFrom, genreFrom, commentFrom, badgeFrom), which the public parsers and the
 * notification contents share. A required key missing anywhere therefore fails the whole parse.
 * The database calls are synchronized on the class and reach the adapter through db().
 */
package pt.teldenex.Fastories.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.teldenex.Fastories.R;
import pt.teldenex.Fastories.classes.Badge;
import pt.teldenex.Fastories.classes.Comment;
import pt.teldenex.Fastories.classes.Genre;
import pt.teldenex.Fastories.classes.Language;
import pt.teldenex.Fastories.classes.Message;
import pt.teldenex.Fastories.classes.Notification;
import pt.teldenex.Fastories.classes.NotificationAddFavorite;
import pt.teldenex.Fastories.classes.NotificationComment;
import pt.teldenex.Fastories.classes.NotificationFollow;
import pt.teldenex.Fastories.classes.NotificationPostStory;
import pt.teldenex.Fastories.classes.NotificationRequestFollow;
import pt.teldenex.Fastories.classes.NotificationStoryShare;
import pt.teldenex.Fastories.classes.SfGuardUser;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.classes.UserProfile;
import pt.teldenex.Fastories.database.FastoriesDatabaseAdapter;
import pt.teldenex.Fastories.tasks.NotificationActionAcceptFollowBroadcastReceiver;
import pt.teldenex.Fastories.tasks.NotificationActionStartFollowBroadcastReceiver;

/**
 * The application: it keeps the logged-in user (in the private "Fastories" preferences and in
 * USER), the state the screens share, the JSON parsers of the server's objects and the calls to
 * the local database.
 */
public class GlobalVars extends Application {

	/**
	 * Set by getUserData and saveUserData; stays null when no token is stored at launch.
	 */
	public static User USER;
	public static String SIDE_MENU_ITEM_CLICKED = "";
	/**
	 * Page counters start at 1 and result totals at 0; being static, they keep their values across
	 * screens until something resets them.
	 */
	public static int PAGE = 1;
	public static int MESSAGES_PAGE = 1;
	public static int MESSAGES_PAGE_FROM_USER = 1;
	public static int NOTIFICATIONS_PAGE = 1;
	public static int FASTORIES_LIST_PROFILE_TOTAL_RESULTS = 0;
	public static int FOLLOWERS_LIST_TOTAL_RESULTS = 0;
	public static int FOLLOWING_LIST_TOTAL_RESULTS = 0;
	public static ArrayList<Story> STORIES;
	public static ArrayList<Genre> GENRES;
	public static Parcelable MAIN_LIST_LAST_POSITION;
	/**
	 * Made in onCreate and opened on first use by db().
	 */
	public static FastoriesDatabaseAdapter dbHelper;
	public static NotificationActionStartFollowBroadcastReceiver notStartFollowReceiver;
	public static NotificationActionAcceptFollowBroadcastReceiver notAcceptFollowReceiver;

	/** Key of the selected genre id (0 for all) in the "Fastories" preferences. */
	public static final String SELECTED_CATEGORY_TAG = "selected_category";
	/** The server's dates, e.g. 2014-03-05T17:42:10+0000 once the last ':' is taken out. */
	public static final String STORY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private static final String PREFS_NAME = "Fastories";
	/**
	 * The adapter db() has opened; a reference that differs from dbHelper means dbHelper has not
	 * been opened yet.
	 */
	private static FastoriesDatabaseAdapter openedDb;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new FastoriesDatabaseAdapter(this);
		// Fills USER at launch when a token is stored; the returned user is not needed here.
		getUserData();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	public boolean isUserDataSaved() {
		// A stored user counts as present only with a non-empty token; an id or name alone does
		// not.
		return !TextUtils.isEmpty(getPrefs().getString("user_token", ""));
	}

	/**
	 * The stored user, also set as USER, or null when nobody is logged in.
	 */
	public User getUserData() {
		if (!isUserDataSaved())
			return null;
		SharedPreferences prefs = getPrefs();
		User us = new User();
		// Missing keys fall back to id 0 and a null name and photo; the token is known to be
		// non-empty at this point.
		us.setId(prefs.getInt("user_id", 0));
		us.setName(prefs.getString("user_name", null));
		us.setPhoto(prefs.getString("user_photo", null));
		us.setToken(prefs.getString("user_token", ""));
		USER = us;
		return us;
	}

	/**
	 * Stores the user and makes it USER. A user that carries no token keeps the stored one.
	 */
	public void saveUserData(User us) {
		SharedPreferences prefs = getPrefs();
		// Example: saving a User whose token is null or empty copies in the stored token, so
		// isUserDataSaved stays true afterwards.
		if (TextUtils.isEmpty(us.getToken()))
			us.setToken(prefs.getString("user_token", ""));
		// All four keys go in one edit, and commit writes them synchronously before USER is
		// replaced.
		prefs.edit().putInt("user_id", us.getId()).putString("user_name", us.getName())
				.putString("user_photo", us.getPhoto()).putString("user_token", us.getToken()).commit();
		USER = us;
	}

	public void deleteUserData() {
		// With the token gone, isUserDataSaved turns false and getUserData gives null.
		getPrefs().edit().remove("user_id").remove("user_name").remove("user_photo").remove("user_token").commit();
	}

	/**
	 * Shows a one-button alert with the app logo. show returns at once, so the caller's code after
	 * it runs while the alert is still up.
	 */
	public static void createAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.f_logo);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Opens a connection and decodes the body on the calling thread, so callers must be off the
	 * main thread. Any exception, such as a malformed URL or an HTTP error status, is logged and
	 * gives null. decodeStream can itself give null for data it can't decode.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				// Closes the stream whether decoding returns or throws.
				input.close();
			}
		} catch (Exception e) {
			Log.e("Fastories", "getBitmapFromURL: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, reads only the image size into
	 * options, and the second decodes with the chosen sample size.
	 */
	public static Bitmap decodeSampledBitmapFromLocalUrl(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles the sample size while halving once more still leaves both sides at least the
		// requested size. Example: 2000×1500 asked at 400×300 goes 1, 2, 4 and stops before 8,
		// since 2000/8 = 250 is below 400, giving a 500×375 bitmap.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Linear search of the cached GENRES; null when the list is not loaded or has no genre with
	 * that id.
	 */
	public static Genre getGenreFromId(int id) {
		if (GENRES != null) {
			for (Genre genre : GENRES) {
				if (genre.getId() == id)
					return genre;
			}
		}
		return null;
	}

	// JSON parsers: each gives null when the JSON is not an object of its kind.

	public static User getUserFromJson(String json) {
		try {
			return userFrom(new JSONObject(json));
		} catch (JSONException e) {
			Log.e("Fastories", "getUserFromJson: " + e.getMessage());
			return null;
		}
	}

	/**
	 * id and name are required and throw when missing, which fails whichever parse called this;
	 * the other keys default to null, false or 0.
	 */
	private static User userFrom(JSONObject o) throws JSONException {
		User us = new User();
		us.setId(o.getInt("id"));
		us.setName(o.getString("name"));
		us.setPhoto(o.optString("photo", null));
		us.setCulture(o.optString("culture", null));
		us.setIsPrivate(o.optBoolean("is_private"));
		us.setIsBlocked(o.optBoolean("is_blocked"));
		us.setViewerId(o.optInt("viewer_id"));
		// Uses followed_by_viewer when present, else is_following, else false.
		us.setFollowedByViewer(o.optBoolean("followed_by_viewer", o.optBoolean("is_following")));
		// Without a token key the token stays unset, and saveUserData then keeps the stored one.
		if (o.has("token"))
			us.setToken(o.getString("token"));
		return us;
	}

	/**
	 * Every key but small_photo is required, so one missing key makes the whole result null.
	 */
	public static UserProfile getUserProfileFromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			UserProfile up = new UserProfile();
			up.setId(o.getInt("id"));
			up.setName(o.getString("name"));
			up.setSmallPhoto(o.optString("small_photo", null));
			up.set_nb_readers(o.getInt("nb_readers"));
			up.set_nb_writers(o.getInt("nb_writers"));
			up.set_viewer_id(o.getInt("viewer_id"));
			up.set_blocked_by_me(o.getBoolean("blocked_by_me"));
			up.set_blocked_me(o.getBoolean("blocked_me"));
			up.set_followed_by_me(o.getBoolean("followed_by_me"));
			up.set_following_me(o.getBoolean("following_me"));
			up.set_followed_by_me_unapproved(o.getBoolean("followed_by_me_unapproved"));
			return up;
		} catch (JSONException e) {
			Log.e("Fastories", "getUserProfileFromJson: " + e.getMessage());
			return null;
		}
	}

	public static Story getStoryFromJson(String json) {
		try {
			// Passes the raw text as well, so the story keeps the exact JSON it was built from.
			return storyFrom(new JSONObject(json), json);
		} catch (JSONException e) {
			Log.e("Fastories", "getStoryFromJson: " + e.getMessage());
			return null;
		}
	}

	private static Story storyFrom(JSONObject o, String json) throws JSONException {
		Story st = new Story();
		st.setId(o.getInt("id"));
		st.setJson(json);
		// title, url and the language pair use optString and become empty strings when missing;
		// id, text, created_at and author are required.
		st.setTitle(o.optString("title"));
		st.setText(o.getString("text"));
		st.setUrl(o.optString("url"));
		st.setCreatedAt(o.getString("created_at"));
		st.setUser(userFrom(o.getJSONObject("author")));
		st.setLanguage(new Language(o.optString("language"), o.optString("language_name")));
		// The single category is optional, and the categories loop always yields a list, empty
		// when the array is absent.
		if (o.has("category"))
			st.setGenre(genreFrom(o.getJSONObject("category")));
		ArrayList<Genre> genres = new ArrayList<Genre>();
		JSONArray categories = o.optJSONArray("categories");
		for (int i = 0; categories != null && i < categories.length(); i++)
			genres.add(genreFrom(categories.getJSONObject(i)));
		st.setGenres(genres);
		// Each optional array is walked only when present; an element that isn't an object throws
		// and fails the whole story.
		JSONArray comments = o.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++)
			st.addComment(commentFrom(comments.getJSONObject(i)));
		JSONArray favorites = o.optJSONArray("favorites");
		for (int i = 0; favorites != null && i < favorites.length(); i++)
			st.addFavoriteUser(userFrom(favorites.getJSONObject(i)));
		JSONArray badges = o.optJSONArray("badges");
		for (int i = 0; badges != null && i < badges.length(); i++)
			st.addBadge(badgeFrom(badges.getJSONObject(i)));
		// A missing neighbour id reads as 0.
		st.setNextFastory(o.optInt("next_fastory"));
		st.setPreviousFastory(o.optInt("previous_fastory"));
		return st;
	}

	private static Genre genreFrom(JSONObject o) throws JSONException {
		return new Genre(o.getInt("id"), o.getString("name"));
	}

	public static Comment getCommentFromJson(String json) {
		try {
			return commentFrom(new JSONObject(json));
		} catch (JSONException e) {
			Log.e("Fastories", "getCommentFromJson: " + e.getMessage());
			return null;
		}
	}

	private static Comment commentFrom(JSONObject o) throws JSONException {
		Comment co = new Comment();
		co.setId(o.getInt("id"));
		co.setDescription(o.getString("description"));
		co.setCreatedAt(o.getString("created_at"));
		co.setUser(userFrom(o.getJSONObject("author")));
		return co;
	}

	public static Badge getBadgeFromJson(String json) {
		try {
			return badgeFrom(new JSONObject(json));
		} catch (JSONException e) {
			Log.e("Fastories", "getBadgeFromJson: " + e.getMessage());
			return null;
		}
	}

	private static Badge badgeFrom(JSONObject o) throws JSONException {
		return new Badge(o.getInt("type"), o.getInt("nb_results"));
	}

	public static Message getMessageFromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Message msg = new Message();
			msg.setId(o.getInt("id"));
			msg.setFromId(o.getInt("from_id"));
			msg.setFromName(o.getString("from_name"));
			msg.setFromPhoto(o.optString("from_photo", null));
			msg.setToId(o.getInt("to_id"));
			msg.setToName(o.getString("to_name"));
			msg.setToPhoto(o.optString("to_photo", null));
			msg.setMessage(o.getString("message"));
			msg.setCreatedAt(o.getString("created_at"));
			msg.setIsRead(o.getBoolean("is_read"));
			return msg;
		} catch (JSONException e) {
			Log.e("Fastories", "getMessageFromJson: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The content depends on the verb: 1 follow, 2 favorite, 3 comment, 4 new story, 5 shared
	 * story, 6 follow request.
	 */
	public static Notification getNotificationFromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Notification no = new Notification();
			no.setId(o.getInt("id"));
			no.setVerb(o.getInt("verb"));
			no.setAuthor(userFrom(o.getJSONObject("author")));
			no.setCreatedAt(o.getString("created_at"));
			no.setIsRead(o.getBoolean("is_read"));
			// content is required for every verb; a verb outside 1 to 6 leaves the content unset
			// but still returns the notification.
			JSONObject c = o.getJSONObject("content");
			switch (no.getVerb()) {
			case 1:
				NotificationFollow follow = new NotificationFollow();
				follow.setFollower(userFrom(c.getJSONObject("follower")));
				follow.setFollowed(userFrom(c.getJSONObject("followed")));
				no.setNotificationContent(follow);
				break;
			case 2:
				NotificationAddFavorite favorite = new NotificationAddFavorite();
				favorite.setProfile(userFrom(c.getJSONObject("profile")));
				// A nested story has no raw text of its own, so its JSON is rebuilt with toString
				// and may differ in layout from the server's.
				favorite.setTarget(storyFrom(c.getJSONObject("target"), c.getJSONObject("target").toString()));
				no.setNotificationContent(favorite);
				break;
			case 3:
				NotificationComment comment = new NotificationComment();
				comment.setComment(commentFrom(c.getJSONObject("comment")));
				comment.setObject(storyFrom(c.getJSONObject("object"), c.getJSONObject("object").toString()));
				no.setNotificationContent(comment);
				break;
			case 4:
				NotificationPostStory post = new NotificationPostStory();
				post.setStory(storyFrom(c.getJSONObject("story"), c.getJSONObject("story").toString()));
				no.setNotificationContent(post);
				break;
			case 5:
				NotificationStoryShare share = new NotificationStoryShare();
				share.setFrom(userFrom(c.getJSONObject("from")));
				share.setSharedStory(storyFrom(c.getJSONObject("shared_story"), c.getJSONObject("shared_story").toString()));
				// A missing message becomes an empty string, which hasMessage reads as no message.
				share.setMessage(c.optString("message"));
				no.setNotificationContent(share);
				break;
			case 6:
				NotificationRequestFollow request = new NotificationRequestFollow();
				request.setFollower(userFrom(c.getJSONObject("follower")));
				request.setFollowed(userFrom(c.getJSONObject("followed")));
				no.setNotificationContent(request);
				break;
			}
			return no;
		} catch (JSONException e) {
			Log.e("Fastories", "getNotificationFromJson: " + e.getMessage());
			return null;
		}
	}

	/**
	 * All five fields are optional here, so only text that isn't a JSON object gives null.
	 */
	public static SfGuardUser getSfGuardUserFromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			SfGuardUser us = new SfGuardUser();
			us.setName(o.optString("name"));
			us.setCity(o.optString("city"));
			us.setHomepage(o.optString("homepage"));
			us.setBio(o.optString("bio"));
			us.setEmail(o.optString("email"));
			return us;
		} catch (JSONException e) {
			Log.e("Fastories", "getSfGuardUserFromJson: " + e.getMessage());
			return null;
		}
	}

	// The local database: dbHelper is made when the application starts and opened here on first use.

	private static FastoriesDatabaseAdapter db() {
		// Opens dbHelper the first time, and again if dbHelper is replaced by a new adapter;
		// otherwise the opened adapter is reused.
		if (openedDb != dbHelper) {
			dbHelper.open();
			openedDb = dbHelper;
		}
		return dbHelper;
	}

	/**
	 * Each wrapper is static synchronized and locks on the GlobalVars class, so calls from
	 * different background threads reach the database one at a time.
	 */
	public static synchronized boolean insertOrUpdateFastoriesForUser(JSONArray userFastories) {
		return db().insertOrUpdateFastoriesForUser(userFastories);
	}

	public static synchronized int deletefastoriesFromUser(int userId) {
		return db().deletefastoriesFromUser(userId);
	}

	public static synchronized String getFollowedUsersToSynchronize() {
		return db().getFollowedUsersToSynchronize();
	}

	public static synchronized ArrayList<Story> getFeedFromDatabase(int page, int per_page) {
		return db().retrieveFastoriesFeed(page, per_page);
	}

	public static synchronized Story getFastoryById(int id) {
		// Checks existence first and gives null for an id not stored locally.
		return db().doFastorieExist(id) ? db().retrieveFastorieById(id) : null;
	}

	public static synchronized boolean isStoryFavorite(int story_id) {
		return db().isStoryFavorite(story_id);
	}

	public static synchronized long addStoryToFavorite(int story_id, String story_title, String story_json) {
		return db().addStoryToFavorite(story_id, story_title, story_json);
	}

	public static synchronized boolean deleteFavoriteStory(int story_id) {
		return db().deleteFavoriteStory(story_id);
	}
}
