/*
 * Robolectric tests of the session: register, password login, Facebook login and logout. Each
 * starts at the feed activity, which with no user logged in finishes at once and starts the login
 * screen. After each action the tests check the server's users and tokens maps, GlobalVars.USER
 * and whether the app reports user data as saved.
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.teldenex.Fastories.utils.GlobalVars;

/** Log in, register, log in with Facebook, log out. */
public class SessionTest extends AppTestCase {

	/**
	 * With no user logged in, opening the feed finishes it straight away, and next returns the
	 * login activity it started.
	 */
	private LoginActivity loginScreen() {
		StoryListActivity launcher = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(launcher.isFinishing());
		return next(launcher);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registerThenTheFeedShows() {
		LoginActivity login = loginScreen();
		// Registering needs a name as well as a username and password; the non-ASCII name must
		// reach the server unchanged.
		type(login, R.id.activity_login_name, "Ana Łoś");
		type(login, R.id.activity_login_username, "ana");
		type(login, R.id.activity_login_password, "secret");
		login.findViewById(R.id.activity_login_register_button).performClick();
		waitFor(login::isFinishing);

		// The first user registered gets id 1.
		assertEquals("Ana Łoś", server.users.get(1).name);
		StoryListActivity feed = next(login);
		assertEquals(1, GlobalVars.USER.getId());
		// A new user follows nobody, so the feed greets with the welcome dialog instead of
		// stories.
		waitFor(() -> latestDialogText() != null && latestDialogText().contains(feed.getString(R.string.noFeedWelcomeMsg)));
	}

	@Test
	public void loginWithAWrongPasswordShowsTheErrorAndAGoodOneLogsIn() {
		register("Rui", "rui", "right");
		LoginActivity login = loginScreen();
		type(login, R.id.activity_login_username, "rui");
		type(login, R.id.activity_login_password, "wrong");
		login.findViewById(R.id.activity_login_login_button).performClick();
		waitFor(() -> login.getString(R.string.login_error).equals(latestDialogText()));
		// A failed login keeps the login screen open and saves no user data.
		assertTrue(!login.isFinishing());
		assertTrue(!((GlobalVars) login.getApplication()).isUserDataSaved());

		type(login, R.id.activity_login_password, "right");
		login.findViewById(R.id.activity_login_login_button).performClick();
		waitFor(login::isFinishing);
		assertEquals(StoryListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The token now held in GlobalVars maps to Rui's id 1 on the server.
		assertEquals(Integer.valueOf(1), server.tokens.get(GlobalVars.USER.getToken()));
	}

	@Test
	public void facebookLoginRegistersTheFacebookIdentity() {
		LoginActivity login = loginScreen();
		// Facebook's own servers are a sign-in service: its answer is a token handed to the SDK.
		AccessToken token = AccessToken.createFromExistingAccessToken("fb-token-1", new Date(System.currentTimeMillis() + 3600000L),
				new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email"));
		// The SDK's active session is opened with this token before the button is pressed, so the
		// click finds an open session.
		Session.openActiveSessionWithAccessToken(login, token, null);
		login.findViewById(R.id.activity_login_facebook_button).performClick();
		waitFor(login::isFinishing);

		// The server stores the token string as the user's facebookId, and the user data is saved
		// locally.
		assertEquals("fb-token-1", server.users.get(GlobalVars.USER.getId()).facebookId);
		assertTrue(((GlobalVars) login.getApplication()).isUserDataSaved());
	}

	@Test
	public void logoutFromTheMenuGoesBackToLogin() {
		loginAs(register("Ana", "ana", "pw"));
		StoryListActivity feed = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		// Read before logout, because GlobalVars.USER becomes null.
		String token = GlobalVars.USER.getToken();
		shadowOf(feed).clickMenuItem(R.id.logout_menu_logout);
		waitFor(() -> feed.getString(R.string.logout_success).equals(latestToast()));

		assertNull(server.tokens.get(token));
		assertNull(GlobalVars.USER);
		assertTrue(!((GlobalVars) RuntimeEnvironment.getApplication()).isUserDataSaved());
		Intent it;
		// Logout may start more than one activity; the loop skips intents until the login one, and
		// the assert below fails if none comes.
		do {
			it = shadowOf(feed).getNextStartedActivity();
		} while (it != null && !it.getComponent().getClassName().equals(LoginActivity.class.getName()));
		assertTrue(it != null);
		// Back on the login screen leaves the app: no screen of the logged-out user is under it.
		assertTrue(feed.isFinishing());
		LoginActivity login = open(LoginActivity.class, it);
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Opening the app again still lands on the login screen, so no session survived.
		loginScreen();
	}
}
