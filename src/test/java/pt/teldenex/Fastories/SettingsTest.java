/*
 * Robolectric tests of search, settings and profile editing, run as Ana with Bob also registered.
 * The search tests count rows of the app's suggestion provider through its content URI to see
 * which queries were saved. The Facebook test hands the SDK an access token by building its login
 * activity's result through reflection, and the photo test registers a content provider under the
 * media store authority. Assertions read the server's users, follows and photos maps after each
 * screen saves.
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/** Search and its history, the settings, inviting friends, editing the profile. */
public class SettingsTest extends AppTestCase {

	/**
	 * Set by setUp, which every test here calls first.
	 */
	private User ana, bob;

	/**
	 * A plain private method, not a JUnit fixture: each test calls it first. Ana is registered
	 * before Bob and is the one logged in.
	 */
	private void setUp() {
		ana = register("Ana", "ana", "pw");
		bob = register("Bob", "bob", "pw");
		loginAs(ana);
	}

	/**
	 * The suggestions table of the app's search suggestion provider; one search here leaves one
	 * row.
	 */
	private static final Uri HISTORY = Uri.parse("content://pt.teldenex.Fastories.MySuggestionProvider/suggestions");

	/**
	 * Counts the saved queries with an unfiltered query, closing the cursor before returning.
	 */
	private static int historySize() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HISTORY, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Starts the search screen the way Android does for a submitted query, with the text under
	 * SearchManager.QUERY.
	 */
	private SearchableActivity search(String query) {
		return open(SearchableActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	@Test
	public void searchListsStoriesAndUsersFiveAtATimeAndOpensEach() {
		setUp();
		User moon = register("Moonie", "moonie", "pw");
		for (int i = 1; i <= 6; i++)
			post(bob, "Moon " + i, "Under the moon", "1,");
		SearchableActivity s = search("moon");
		ListView list = (ListView) s.findViewById(R.id.activity_search_list_results);
		// Five come at a time; the list is shorter than the screen, so the next five follow at once.
		assertEquals(5, new FastoriesApi().performSearch("moon", 0, 0).size());
		// Seven rows are the one matching user and the six matching stories.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		assertEquals("SEARCH: MOON", s.getSupportActionBar().getTitle());
		// The user comes first, then stories newest first, so row 1 opens story 6.
		assertEquals(moon.getId(), ((User) list.getAdapter().getItem(0)).getId());

		list.performItemClick(null, 0, 0);
		assertEquals(moon.getId(), shadowOf(s).getNextStartedActivity().getIntExtra("user_id", 0));
		list.performItemClick(null, 1, 1);
		assertEquals(6, shadowOf(s).getNextStartedActivity().getIntExtra("item_id", 0));
		assertEquals(1, historySize());

		// No user or story matches "sun"; confirming the dialog closes the search screen.
		SearchableActivity none = search("sun");
		waitFor(() -> none.getString(R.string.no_search_results_text).equals(latestDialogText()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(none::isFinishing);
	}

	@Test
	public void theSaveHistorySettingKeepsQueriesOutAndClearHistoryEmptiesIt() {
		setUp();
		search("first");
		waitFor(() -> historySize() == 1);
		// With save_history set to true the next query is not recorded, so the count stays at one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("save_history", true).commit();
		search("second");
		assertEquals(1, historySize());

		PrefsActivity prefs = open(PrefsActivity.class, new Intent());
		// Clearing asks for confirmation first; the rows are deleted only after the positive
		// button.
		clickPreference(prefs, "clean_history");
		assertEquals(prefs.getString(R.string.clear_history), latestDialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> prefs.getString(R.string.history_deleted).equals(latestToast()));
		assertEquals(0, historySize());
	}

	@Test
	public void theSettingsScreenFromTheStoryListShowsTheVersionAndTheSwitches() {
		setUp();
		StoryListActivity feed = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(feed).clickMenuItem(R.id.logout_menu_options);
		PrefsActivity prefs = next(feed);
		assertEquals("1.0", prefs.findPreference("version").getSummary());
		// The four alert switches default to on and save_history to off.
		for (String key : Arrays.asList("alertas_seguidores_ligado", "alertas_comentarios_ligado", "alertas_partilhar_historas_ligado",
				"alertas_pedidos_para_seguir_ligado"))
			assertTrue(key, ((CheckBoxPreference) prefs.findPreference(key)).isChecked());
		assertFalse(((CheckBoxPreference) prefs.findPreference("save_history")).isChecked());
		assertNotNull(prefs.findPreference("invite_friends_from_facebook"));
	}

	@Test
	public void inviteFacebookFriendsRegistersTheFacebookUserAndOpensTheRequestsDialog() throws Exception {
		setUp();
		PrefsActivity prefs = open(PrefsActivity.class, new Intent());
		clickPreference(prefs, "invite_friends_from_facebook");
		// Facebook's own servers are a sign-in service: its login answer is a token handed to the SDK.
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		// The login result is built the way the SDK's login activity returns it: the session's
		// pending authorization request becomes a client request, and
		// AuthorizationClient.Result.createTokenResult wraps the token; all are reached through
		// reflection with setAccessible.
		Session session = Session.getActiveSession();
		java.lang.reflect.Field pending = Session.class.getDeclaredField("pendingAuthorizationRequest");
		pending.setAccessible(true);
		Object request = pending.get(session);
		Method toClient = Session.AuthorizationRequest.class.getDeclaredMethod("getAuthorizationClientRequest");
		toClient.setAccessible(true);
		Object clientRequest = toClient.invoke(request);
		Class<?> result = Class.forName("com.facebook.AuthorizationClient$Result");
		Method token = result.getDeclaredMethod("createTokenResult", clientRequest.getClass(), AccessToken.class);
		token.setAccessible(true);
		AccessToken accessToken = AccessToken.createFromExistingAccessToken("fb-ana", new Date(System.currentTimeMillis() + 3600000L),
				new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("email"));
		// The result goes under the extra key the SDK's LoginActivity uses; receiveResult delivers
		// it to the preferences screen as that activity's answer.
		Intent answer = new Intent().putExtra("com.facebook.LoginActivity:Result", (java.io.Serializable) token.invoke(null, clientRequest, accessToken));
		shadowOf(prefs).receiveResult(login.intent, Activity.RESULT_OK, answer);

		// Once the session opens, the app registers the Facebook id on the server and then shows
		// the SDK's web dialog.
		waitFor(() -> server.users.values().stream().anyMatch(u -> "fb-ana".equals(u.facebookId)));
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	@Test
	public void theEditProfileScreenOpensItsFourEntries() {
		setUp();
		EditUserProfilePreferenceActivity edit = open(EditUserProfilePreferenceActivity.class, new Intent().putExtra("user_id", ana.getId()));
		// Parallel arrays: each key must open the screen at the same index, carrying the same
		// user_id.
		String[] keys = { "change_general_settings", "change_user_photo", "change_password", "change_privacy" };
		Class<?>[] screens = { EditUserGeneralSettingsActivity.class, EditUserPhotoSettingsActivity.class, EditUserPasswordSettingsActivity.class,
				EditUserPrivacySettingsActivity.class };
		for (int i = 0; i < keys.length; i++) {
			clickPreference(edit, keys[i]);
			Intent it = shadowOf(edit).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			assertEquals(ana.getId(), it.getIntExtra("user_id", 0));
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void editNameCityHomepageBioAndEmailWithTheServersFieldError() {
		setUp();
		EditUserGeneralSettingsActivity g = open(EditUserGeneralSettingsActivity.class, new Intent().putExtra("user_id", ana.getId()));
		EditText name = (EditText) g.findViewById(R.id.edit_general_settings_name);
		// Typing starts only after the form shows Ana's stored name, so the values below are the
		// ones saved.
		waitFor(() -> "Ana".equals(name.getText().toString()));
		name.setText("Ana Maria");
		type(g, R.id.edit_general_settings_city, "Porto");
		type(g, R.id.edit_general_settings_homepage, "http://ana.example");
		type(g, R.id.edit_general_settings_bio, "Writer");
		type(g, R.id.edit_general_settings_email, "not-an-email");
		g.findViewById(R.id.edit_general_settings_save).performClick();
		EditText email = (EditText) g.findViewById(R.id.edit_general_settings_email);
		// The server rejects the bad address: its message lands on the email field's error and
		// nothing is stored, the email staying empty.
		waitFor(() -> email.getError() != null);
		assertEquals("The e-mail address is not valid", email.getError().toString());
		assertEquals("", server.users.get(ana.getId()).email);

		// With a valid address all five fields are saved together, the screen closes, and the
		// logged-in user's name in GlobalVars changes as well.
		email.setText("ana@mail.example");
		g.findViewById(R.id.edit_general_settings_save).performClick();
		waitFor(g::isFinishing);
		replacement.FastoriesServer.User stored = server.users.get(ana.getId());
		assertEquals(Arrays.asList("Ana Maria", "Porto", "http://ana.example", "Writer", "ana@mail.example"),
				Arrays.asList(stored.name, stored.city, stored.homepage, stored.bio, stored.email));
		assertEquals("Ana Maria", GlobalVars.USER.getName());
	}

	@Test
	public void changeThePasswordAfterAWrongOldOne() {
		setUp();
		EditUserPasswordSettingsActivity p = open(EditUserPasswordSettingsActivity.class, new Intent().putExtra("user_id", ana.getId()));
		type(p, R.id.edit_password_old, "nope");
		type(p, R.id.edit_password_new, "secret2");
		p.findViewById(R.id.edit_password_save).performClick();
		EditText old = (EditText) p.findViewById(R.id.edit_password_old);
		// The wrong old password comes back as an error on the old-password field.
		waitFor(() -> old.getError() != null);
		assertEquals("The old password is wrong", old.getError().toString());

		old.setText("pw");
		p.findViewById(R.id.edit_password_save).performClick();
		waitFor(p::isFinishing);
		// After the change only the new password logs in.
		assertFalse(new FastoriesApi().loginUser("ana", "secret2").hasError());
		assertTrue(new FastoriesApi().loginUser("ana", "pw").hasError());
	}

	/** The device's media scanner, which Android asks about a camera's output file. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Answers any call with a Bundle holding a Uri for the file path given in arg under
		 * EXTRA_STREAM, ignoring the method name and extras.
		 */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The other provider operations do nothing and return true, null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void changeTheProfilePhotoAndStayLoggedIn() throws Exception {
		setUp();
		// Registering under MediaStore.AUTHORITY sends media store calls made during the photo
		// flow to MediaScanner.
		org.robolectric.Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		String token = GlobalVars.USER.getToken();
		EditUserPhotoSettingsActivity e = open(EditUserPhotoSettingsActivity.class, new Intent().putExtra("user_id", ana.getId()));
		// The button is clicked only once its listener is attached.
		waitFor(() -> e.findViewById(R.id.edit_profile_change_photo).hasOnClickListeners());
		e.findViewById(R.id.edit_profile_change_photo).performClick();
		// The button starts a chooser for a result, and the chooser's first initial intent is the
		// camera.
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(e).getNextStartedActivityForResult();
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		// The camera writes its picture where it was asked to.
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Writes a 40 by 40 ARGB bitmap, left blank, as a JPEG at quality 90 into that file.
			android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with no data intent is a camera's answer when it wrote to EXTRA_OUTPUT; after
		// it the save button must be enabled.
		shadowOf(e).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(e.findViewById(R.id.edit_profile_save_photo).isEnabled());

		e.findViewById(R.id.edit_profile_save_photo).performClick();
		// The upload gives the user a photo path under /uploads/, which GlobalVars.USER takes on
		// while keeping the same token and its saved user data.
		waitFor(() -> server.users.get(ana.getId()).photo.startsWith("/uploads/"));
		waitFor(() -> e.getString(R.string.profile_updated).equals(latestToast()));
		waitFor(() -> server.users.get(ana.getId()).photo.equals(GlobalVars.USER.getPhoto()));
		assertEquals(token, GlobalVars.USER.getToken());
		assertTrue(((GlobalVars) e.getApplication()).isUserDataSaved());
		assertNotNull(server.photos.get(server.users.get(ana.getId()).photo));
	}

	@Test
	public void makeMyProfilePrivateAndFollowsWaitForApproval() {
		setUp();
		EditUserPrivacySettingsActivity p = open(EditUserPrivacySettingsActivity.class, new Intent().putExtra("user_id", ana.getId()));
		// Waits until a dialog has appeared and been dismissed, so the checkbox reflects the
		// stored setting.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		CheckBoxPreference box = (CheckBoxPreference) p.findPreference("private_profile");
		assertFalse(box.isChecked());
		clickPreference(p, "private_profile");
		// Ticking the box sets approveToFollow on the server.
		waitFor(() -> server.users.get(ana.getId()).approveToFollow);
		assertTrue(box.isChecked());
		follow(bob, ana);
		// Bob's follow, the first in the server's list, is stored as not approved.
		assertFalse(server.follows.get(0).approved);
	}
}
