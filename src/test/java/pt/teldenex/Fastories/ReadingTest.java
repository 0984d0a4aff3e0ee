/*
 * Robolectric tests of reading, run as Ana, who follows Bob. Each test builds users, follows and
 * stories through helpers inherited from AppTestCase, opens an activity, then polls with waitFor
 * until the screen or GlobalVars shows the expected result. Some tests edit the server's users or
 * follows maps mid-test to make a request fail or to mimic a change made elsewhere, and one turns
 * the network off so reads come from the local database. The private helpers find the feed list
 * and its fragment, cut connectivity, and send synthetic touches for pull-to-refresh and swipes.
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.database.FastoriesDatabaseHelper;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import replacement.FastoriesServer;

/** The feed, categories, offline reading and its sync, a story, the side menu. */
public class ReadingTest extends AppTestCase {

	/**
	 * Set by anaFollowsBob, which every test here calls first.
	 */
	private User ana, bob;

	/**
	 * Registers Ana, then Bob, posts Bob's stories in order under category list "1,", makes Ana
	 * follow Bob and logs her in. Story i is the i-th posted, so the feed lists the highest number
	 * first; with zero stories only the two users and the follow exist.
	 */
	private void anaFollowsBob(int stories) {
		ana = register("Ana", "ana", "pw");
		bob = register("Bob", "bob", "pw");
		for (int i = 1; i <= stories; i++)
			post(bob, "Story " + i, "Text of story " + i, "1,");
		follow(ana, bob);
		loginAs(ana);
	}

	private static ListView feedList(Activity a) {
		return (ListView) a.findViewById(R.id.fragment_story_list_main_list);
	}

	/**
	 * The story list fragment in the activity; tests call its onScroll directly to ask for the
	 * next page without real scrolling.
	 */
	private static StoryListFragment fragment(StoryListActivity a) {
		return (StoryListFragment) a.getSupportFragmentManager().findFragmentById(R.id.story_list);
	}

	/**
	 * Only the offline case does anything: clearing the active network info makes
	 * ConnectivityManager report no connection. Passing true leaves the shadow untouched rather
	 * than restoring a network.
	 */
	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online)
			shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * Sends one MotionEvent whose down time and event time are both now, with no meta state;
	 * callers send DOWN, MOVE and UP one by one to form a gesture.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void feedShowsFollowedStoriesNewestFirstFiveAPageWithPagingAndPullToRefresh() {
		anaFollowsBob(6);
		StoryListActivity a = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		ListView list = feedList(a);
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 5);
		assertEquals(Arrays.asList("Story 6", "Story 5", "Story 4", "Story 3", "Story 2"), titles(list));
		assertEquals(a.getString(R.string.history_feed).toUpperCase(), a.getSupportActionBar().getTitle());

		// Reaching the last row loads the next page, again after a page that failed; past the
		// last page nothing more comes.
		FastoriesServer.User me = server.users.remove(ana.getId());
		// With Ana removed from the server this page request fails; onScroll with first row 2,
		// three visible and five in all puts the last row on screen.
		fragment(a).onScroll(list, 2, 3, 5);
		settle();
		// Ana is back, so the same scroll retried loads page two, which holds only Story 1, giving
		// six rows.
		server.users.put(ana.getId(), me);
		fragment(a).onScroll(list, 2, 3, 5);
		waitFor(() -> rows(list).size() == 6);
		// Scrolling to the end of six rows asks for page three, which is empty: PAGE still reaches
		// 3 but the row count stays at six.
		fragment(a).onScroll(list, 3, 3, 6);
		waitFor(() -> GlobalVars.PAGE == 3);
		assertEquals(6, rows(list).size());

		post(bob, "Story 7", "A new one", "1,");
		// A downward drag of 390 pixels that starts near the top of the list is the
		// pull-to-refresh gesture; the refreshed feed has the new Story 7 first.
		touch(list, MotionEvent.ACTION_DOWN, 50, 10);
		touch(list, MotionEvent.ACTION_MOVE, 50, 400);
		touch(list, MotionEvent.ACTION_UP, 50, 400);
		waitFor(() -> "Story 7".equals(titles(feedList(a)).get(0)));
	}

	/**
	 * The home button starts the side menu. The helper waits until the category rows have been
	 * filled in, since choose can only click rows that exist.
	 */
	private SideMenuListActivity openSideMenu(StoryListActivity a) {
		shadowOf(a).clickMenuItem(android.R.id.home);
		SideMenuListActivity menu = next(a);
		waitFor(() -> ((ViewGroup) menu.findViewById(R.id.side_menu_categories_linear_layout)).getChildCount() > 0);
		return menu;
	}

	/**
	 * Clicks every row whose text equals the category exactly, then waits for the menu to finish;
	 * if no row matches, nothing is clicked.
	 */
	private static void choose(SideMenuListActivity menu, String category) {
		ViewGroup rows = (ViewGroup) menu.findViewById(R.id.side_menu_categories_linear_layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.side_menu_categories_row_text);
			if (text != null && text.getText().toString().equals(category))
				rows.getChildAt(i).performClick();
		}
		waitFor(menu::isFinishing);
	}

	@Test
	public void aCategoryChosenInTheSideMenuListsItsStories() {
		anaFollowsBob(0);
		// Funny is posted under category list "2," and Sad under "1,", so choosing Comedy must
		// leave only Funny in the list.
		post(bob, "Funny", "A comedy", "2,");
		post(bob, "Sad", "A drama", "1,");
		StoryListActivity a = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> feedList(a).getAdapter() != null);

		choose(openSideMenu(a), "Comedy");
		// The feed applies the chosen category when it resumes after the menu finishes.
		resume(a);
		waitFor(() -> "COMEDY".equals(String.valueOf(a.getSupportActionBar().getTitle())));
		assertEquals(Arrays.asList("Funny"), titles(feedList(a)));

		// No story is posted under Horror, so the empty-result dialog shows instead of rows.
		choose(openSideMenu(a), "Horror");
		resume(a);
		waitFor(() -> "No results for this category!".equals(latestDialogText()));
	}

	@Test
	public void theSideMenuShowsMeAndCountsAndOpensEachScreen() {
		anaFollowsBob(0);
		// A private profile turns Carol's follow into a pending request, and Bob's message to Ana
		// makes the messages count 1.
		assertTrue(new FastoriesApi().saveUserProfilePrivate(true, ana.getToken()));
		User carol = register("Carol", "carol", "pw");
		follow(carol, ana);
		assertTrue(new FastoriesApi().sendPrivateMessage("Hi", String.valueOf(bob.getId()), String.valueOf(ana.getId())));
		StoryListActivity a = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));

		SideMenuListActivity menu = openSideMenu(a);
		TextView pending = (TextView) menu.findViewById(R.id.side_menu_layout_pending_requests_text_number);
		waitFor(() -> "1".equals(pending.getText().toString()));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.side_menu_layout_pending_requests).getVisibility());
		assertEquals("Ana", ((TextView) menu.findViewById(R.id.side_menu_profile_linear_layout_user_name)).getText().toString());
		assertEquals("1", ((TextView) menu.findViewById(R.id.side_menu_layout_messages_text_number)).getText().toString());
		// Carol's request to follow is Ana's one notification.
		assertEquals("1", ((TextView) menu.findViewById(R.id.side_menu_layout_notifications_text_number)).getText().toString());

		// Parallel arrays: the entry at index i must open the screen at the same index.
		int[] entries = { R.id.side_menu_layout_settings, R.id.side_menu_layout_favorites, R.id.side_menu_layout_messages,
				R.id.side_menu_layout_notifications, R.id.side_menu_layout_pending_requests, R.id.side_menu_profile_linear_layout };
		Class<?>[] screens = { EditUserProfilePreferenceActivity.class, FavoritesActivity.class, MessagesListActivity.class,
				NotificationListActivity.class, PendingRequestsActivity.class, UserDetailsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// The menu finishes after each click, so it is reopened for every entry after the
			// first.
			if (i > 0)
				menu = openSideMenu(a);
			menu.findViewById(entries[i]).performClick();
			waitFor(menu::isFinishing);
			// The intent recorded before the feed resumes is skipped; only the one the feed starts
			// after resuming is checked against the entry's screen.
			shadowOf(a).getNextStartedActivity();
			resume(a);
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
		}
	}

	@Test
	public void offlineTheFeedAndAStoryOpenFromTheLocalCopy() {
		// The app was updated over the older database version, which had the same tables.
		Context c = RuntimeEnvironment.getApplication();
		// Creates the database file at version 1 with the app helper's own onCreate, so the app
		// later finds an existing version 1 file rather than none; onUpgrade is not called for a
		// new file.
		new android.database.sqlite.SQLiteOpenHelper(c, "fastories.db", null, 1) {
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				new FastoriesDatabaseHelper(c).onCreate(db);
			}

			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int from, int to) {
			}
		}.getWritableDatabase().close();
		anaFollowsBob(2);
		User carol = register("Carol", "carol", "pw");
		// Ana does not follow Carol, so Carol's story, id 3, must not reach the local copy; the
		// network goes off only after the server holds all three stories.
		post(carol, "Not followed", "Not stored here", "1,");
		setOnline(false);

		StoryListActivity a = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> feedList(a).getAdapter() != null);
		// Only Bob's two stories come from the local copy, newest first.
		assertEquals(Arrays.asList("Story 2", "Story 1"), titles(feedList(a)));
		// Laid out again and again with its last row on screen, the list asks the local copy for
		// one more page only, and its rows stay.
		int page = GlobalVars.PAGE;
		ListView list = feedList(a);
		for (int i = 0; i < 2; i++) {
			list.setSelection(list.getCount() - 1);
			// Waiting until no layout is pending makes each pass lay the list out before the next
			// selection.
			waitFor(() -> !list.isLayoutRequested());
		}
		assertEquals(page + 1, GlobalVars.PAGE);
		assertTrue(screen(a).contains("Story 1"));

		// Story 1 was stored locally, so its text shows offline; story 3 is Carol's, absent from
		// the local copy, so the download error toast shows.
		StoryDetailActivity d = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 1));
		waitFor(() -> screen(d).contains("Text of story 1"));

		StoryDetailActivity missing = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 3));
		waitFor(() -> missing.getString(R.string.download_story_error).equals(latestToast()));
	}

	@Test
	public void eachResumeSyncsTheLocalCopyWithTheWritersIFollow() {
		anaFollowsBob(1);
		User carol = register("Carol", "carol", "pw");
		post(carol, "Carol's", "By Carol", "1,");
		follow(ana, carol);
		// Carol's story, id 2, is stored locally once Ana follows her. Bob's new story becomes id
		// 3, and story 1 is then edited, both on the server only.
		assertNotNull(GlobalVars.getFastoryById(2));
		post(bob, "Bob's new", "Written since", "1,");
		assertTrue(new FastoriesApi().editStory(1, bob.getToken(), "1,", "Story 1", "Told again", "", "en"));
		// Ana stops following Carol on another device.
		server.follows.removeIf(f -> f.followed == carol.getId());

		// Opening the feed resumes it, and the sync adds story 3, drops Carol's story 2 because
		// the follow is gone, and replaces story 1's text.
		open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> GlobalVars.getFastoryById(3) != null && GlobalVars.getFastoryById(2) == null);
		assertEquals("Told again", GlobalVars.getFastoryById(1).getText());
	}

	@Test
	public void aStoryShowsItsTextAuthorAndCommentsAndCanGoToTheCommentBox() {
		anaFollowsBob(1);
		assertTrue(new FastoriesApi().postComment(1, ana.getToken(), "Lovely"));
		// go_to_comments asks the detail screen to focus the comment box once the story has
		// loaded.
		StoryDetailActivity d = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 1).putExtra("go_to_comments", true));
		waitFor(() -> screen(d).contains("Lovely"));
		String shown = screen(d);
		// The shown text is the failure message, so a mismatch prints the whole screen; "1
		// COMMENT" is the count label for one comment.
		assertTrue(shown, shown.contains("Story 1") && shown.contains("Text of story 1") && shown.contains("Bob") && shown.contains("1 COMMENT"));
		waitFor(() -> d.findViewById(R.id.fragment_story_detail_footer_comment_text_box).hasFocus());
	}

	@Test
	public void swipingGoesToTheNextOrPreviousStoryAndStopsAtEitherEnd() {
		anaFollowsBob(3);
		StoryDetailActivity middle = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 2));
		waitFor(() -> screen(middle).contains("Story 2"));
		// Swiped below the story, where no child of the scroll view takes the touch.
		View scroll = middle.findViewById(R.id.fragment_story_detail_scroll);
		// A right-to-left drag from x 300 to x 20 on story 2 starts the detail screen of story 1.
		touch(scroll, MotionEvent.ACTION_DOWN, 300, scroll.getHeight() - 5);
		touch(scroll, MotionEvent.ACTION_UP, 20, scroll.getHeight() - 5);
		assertEquals(1, shadowOf(middle).getNextStartedActivity().getIntExtra("item_id", 0));

		StoryDetailActivity newest = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 3));
		waitFor(() -> screen(newest).contains("Story 3"));
		scroll = newest.findViewById(R.id.fragment_story_detail_scroll);
		// The left-to-right drag on story 3, the newest, has no story beyond it: a dialog shows
		// and no activity starts.
		touch(scroll, MotionEvent.ACTION_DOWN, 20, scroll.getHeight() - 5);
		touch(scroll, MotionEvent.ACTION_UP, 300, scroll.getHeight() - 5);
		assertEquals(newest.getString(R.string.reached_first_page), latestDialogText());
		assertNull(shadowOf(newest).getNextStartedActivity());
	}

	@Test
	public void theShareActionSendsTheTitleAndLink() throws Exception {
		anaFollowsBob(1);
		StoryDetailActivity d = open(StoryDetailActivity.class, new Intent().putExtra("item_id", 1));
		waitFor(() -> screen(d).contains("Story 1"));
		// The share intent is read from ActionBarSherlock's ActivityChooserModel for the default
		// share history file, using reflection with setAccessible on its get and getIntent
		// methods.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getDeclaredMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object chooser = get.invoke(null, d, com.actionbarsherlock.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		java.lang.reflect.Method getIntent = model.getDeclaredMethod("getIntent");
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(chooser);
		assertEquals("text/plain", share.getType());
		// The text is the title, a blank line, then a link built from the story id 1 and the title
		// lowercased with its space turned into a hyphen.
		assertEquals("Story 1\n\nhttp://shortreads.example/story/1/story-1", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
