/*
 * Exercises the story screens end to end against the in-process server: each test registers users
 * and a story through AppTestCase, drives the real activities under Robolectric, and then checks
 * both what the screen shows and the records in server's maps. The helpers below open a story and
 * wait for it to load, answer the latest dialog, find its text box, and fire a context-menu item
 * the way a long press would. Tests start from setUp, so story 1 is always Bob's, filed under
 * genre 1 ("Drama" in the server's seed data).
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import pt.teldenex.Fastories.utils.MultiSelectSpinner;
import replacement.FastoriesServer;

/** Sharing, favorites, comments, reactions, reports, writing, editing and deleting stories. */
public class StoriesTest extends AppTestCase {

	/**
	 * Set by setUp; their ids and tokens are used for direct API calls and to check the server's
	 * records.
	 */
	private User ana, bob;

	/** Ana follows Bob, who wrote story 1. */
	private void setUp(boolean loginAsAna) {
		// Users get ids from 1 in the order they register, so Ana is created before Bob and any
		// later Carol.
		ana = register("Ana", "ana", "pw");
		bob = register("Bob", "bob", "pw");
		// The categories string "1," is split on commas by the server, which skips the empty piece
		// and files the story under genre 1 alone.
		post(bob, "Bob's story", "Once upon a time", "1,");
		// Bob does not ask for approval, so this follow is approved at once and his stories reach
		// Ana's feed.
		follow(ana, bob);
		loginAs(loginAsAna ? ana : bob);
	}

	/**
	 * Opens the detail screen for a story id and blocks until it has loaded, so later finds and
	 * clicks see filled-in views.
	 */
	private StoryDetailActivity story(int id) {
		StoryDetailActivity d = open(StoryDetailActivity.class, new Intent().putExtra("item_id", id));
		// The test treats a non-null tag on the send icon as its sign that the story has loaded.
		waitFor(() -> d.findViewById(R.id.fragment_story_detail_footer_send_icon).getTag() != null);
		return d;
	}

	/**
	 * Only the most recently shown dialog is reachable, so each helper below acts on whatever
	 * dialog opened last.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling the main looper lets the work posted by the click run before the test goes on.
	 */
	private static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Throws ClassCastException on a null result, which happens if the latest dialog holds no
	 * EditText.
	 */
	private static EditText dialogInput() {
		return (EditText) findInstance(dialog().getWindow().getDecorView(), EditText.class);
	}

	/**
	 * Depth-first and parents before children: returns the first view of the class found, or null
	 * when the tree holds none.
	 */
	private static View findInstance(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findInstance(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Stands in for a long press: the menu is built by calling the owner's onCreateContextMenu
	 * directly, then the item is handed to the activity.
	 */
	private static void contextMenuItem(Activity a, View.OnCreateContextMenuListener owner, View v, AdapterView.AdapterContextMenuInfo info, int item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		owner.onCreateContextMenu(menu, v, info);
		// Fails the test unless the item can actually be chosen; an item missing from the menu
		// throws NullPointerException here.
		assertTrue(menu.findItem(item).isEnabled() && menu.findItem(item).isVisible());
		a.onContextItemSelected(menu.findItem(item));
	}

	@Test
	public void shareAStoryWithAFollowerWhoIsNotified() {
		setUp(true);
		// Carol follows Ana, which makes her the one person Ana can share with, so the picker list
		// is expected to hold one row.
		User carol = register("Carol", "carol", "pw");
		follow(carol, ana);
		StoryDetailActivity d = story(1);
		shadowOf(d).clickMenuItem(R.id.story_details_share_with_user);
		SelectUserToShareActivity share = next(d);
		ListView list = (ListView) share.findViewById(R.id.activity_select_user_to_share_items);
		// The list loads asynchronously; row 0 is then Carol.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dialogInput().setText("You will like it");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(share::isFinishing);

		assertEquals(share.getString(R.string.story_shared_successfully), latestToast());
		// Verb 5 is what the server's share handler records, with the typed text as the message.
		FastoriesServer.Notification n = server.notifications.values().stream().filter(x -> x.verb == 5).findFirst().get();
		assertEquals(carol.getId(), n.recipient);
		assertEquals("You will like it", n.message);
	}

	@Test
	public void markAndUnmarkAFavoriteFromTheStoryMenuAndFromAListRow() {
		setUp(true);
		StoryDetailActivity d = story(1);
		shadowOf(d).clickMenuItem(R.id.story_details_favorite);
		// Waits on the server first and then on the app's own favorite cache, since the two update
		// separately.
		waitFor(() -> server.stories.get(1).favoritedBy.contains(ana.getId()));
		waitFor(() -> GlobalVars.isStoryFavorite(1));
		resume(d);
		// The test expects resuming the screen to clear the cached story list before the second
		// tap.
		waitFor(() -> GlobalVars.STORIES == null);
		shadowOf(d).clickMenuItem(R.id.story_details_favorite);
		waitFor(() -> !server.stories.get(1).favoritedBy.contains(ana.getId()) && !GlobalVars.isStoryFavorite(1));

		StoryListActivity feed = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		ListView list = (ListView) feed.findViewById(R.id.fragment_story_list_main_list);
		// The test takes child 1 as story 1's row, so it needs more than one child before
		// clicking.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
		list.getChildAt(1).findViewById(R.id.story_list_item_favorite_button).performClick();
		waitFor(() -> server.stories.get(1).favoritedBy.contains(ana.getId()));
	}

	@Test
	public void myFavoritesOpenAStoryAndTheStarRemovesIt() {
		setUp(true);
		// The server toggles favorites, so this single call marks story 1 as Ana's favorite.
		assertTrue(new FastoriesApi().toogleStoryToFavorite(1, ana.getToken()));
		FavoritesActivity fav = open(FavoritesActivity.class, new Intent());
		ListView list = (ListView) fav.findViewById(R.id.activity_favorites_main_list);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals("Bob's story", ((TextView) row.findViewById(R.id.story_list_item_compressed_story_title)).getText().toString());
		row.findViewById(R.id.story_list_item_compressed_story_title).performClick();
		// Tapping the title only starts the detail activity; the test reads the story id from the
		// intent it would launch.
		assertEquals(1, shadowOf(fav).getNextStartedActivity().getIntExtra("item_id", 0));

		// The same toggle, now from the star, removes the favorite again.
		row.findViewById(R.id.story_list_item_compressed_favorite_button).performClick();
		waitFor(() -> server.stories.get(1).favoritedBy.isEmpty());

		// With no favorites left, the screen is expected to show a toast and close itself.
		FavoritesActivity empty = open(FavoritesActivity.class, new Intent());
		waitFor(empty::isFinishing);
		assertEquals(empty.getString(R.string.no_favorite_stories), latestToast());
	}

	@Test
	public void commentOnAStoryAndAnEmptyCommentIsRefused() {
		setUp(true);
		StoryDetailActivity d = story(1);
		EditText box = (EditText) d.findViewById(R.id.fragment_story_detail_footer_comment_text_box);
		d.findViewById(R.id.fragment_story_detail_footer_send_icon).performClick();
		// An empty comment is refused on the device: the box shows an error and nothing reaches
		// the server.
		assertEquals(d.getString(R.string.comment_empty_error), String.valueOf(box.getError()));
		assertTrue(server.comments.isEmpty());

		// The user taps into the box and types.
		box.requestFocus();
		// Robolectric does not track focus by itself, so the activity's current focus is set to
		// match the box.
		shadowOf(d).setCurrentFocus(box);
		box.setText("Great start");
		d.findViewById(R.id.fragment_story_detail_footer_send_icon).performClick();
		// The count and the text are read from the rendered screen; the stored comment must be
		// Ana's.
		waitFor(() -> screen(d).contains("1 COMMENT") && screen(d).contains("Great start"));
		assertEquals(ana.getId(), server.comments.get(1).authorId);
	}

	@Test
	public void longPressACommentToDeleteItOrOpenItsWriter() {
		// Logged in as Bob, the story's author, so his fragment offers deletion of Carol's
		// comment.
		setUp(false);
		User carol = register("Carol", "carol", "pw");
		assertTrue(new FastoriesApi().postComment(1, carol.getToken(), "First!"));
		StoryDetailActivity d = story(1);
		ViewGroup comments = (ViewGroup) d.findViewById(R.id.fragment_story_detail_comments_main_panel);
		// The test expects two children once the comment has loaded and takes the second as
		// Carol's row.
		waitFor(() -> comments.getChildCount() == 2);
		View row = comments.getChildAt(1);
		StoryDetailFragment fragment = (StoryDetailFragment) d.getSupportFragmentManager().findFragmentById(R.id.story_detail_container);

		contextMenuItem(d, fragment, row, null, R.id.see_user_profile);
		assertEquals(carol.getId(), shadowOf(d).getNextStartedActivity().getIntExtra("user_id", 0));
		// Someone who wrote neither the story nor the comment may not delete it.
		loginAs(ana);
		StoryDetailActivity other = story(1);
		ViewGroup seen = (ViewGroup) other.findViewById(R.id.fragment_story_detail_comments_main_panel);
		waitFor(() -> seen.getChildCount() == 2);
		ContextMenuBuilder menu = new ContextMenuBuilder(other);
		((StoryDetailFragment) other.getSupportFragmentManager().findFragmentById(R.id.story_detail_container)).onCreateContextMenu(menu, seen.getChildAt(1), null);
		// For Ana the item exists but is disabled, and the server also refuses her with a 403,
		// since she wrote neither the comment nor the story.
		assertFalse(menu.findItem(R.id.remove_comment).isEnabled());
		assertFalse(new FastoriesApi().removeComment(1, ana.getToken()));
		loginAs(bob);
		// Bob may delete any comment on his own story.
		contextMenuItem(d, fragment, row, null, R.id.remove_comment);
		waitFor(() -> server.comments.isEmpty());
		waitFor(() -> d.getString(R.string.comment_removed).equals(latestToast()));
	}

	@Test
	public void reactWithAnEmotionChangeItAndRemoveIt() {
		setUp(true);
		StoryDetailActivity d = story(1);
		// Each pass opens the emotion picker, chooses the emotion at position emotion - 1 and
		// feeds the result back, as if the picker returned.
		for (int emotion : new int[] { 2, 3, 5 }) {
			d.findViewById(R.id.fragment_story_detail_options_options_smileys_windows).performClick();
			Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
			SelectEmotionActivity emotions = open(SelectEmotionActivity.class, pick);
			ListView list = (ListView) emotions.findViewById(R.id.activity_select_emotion_main_list);
			// The picker offers five choices.
			assertEquals(5, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(emotion - 1, null, list), emotion - 1, 0);
			assertTrue(emotions.isFinishing());
			shadowOf(d).receiveResult(pick, Activity.RESULT_OK, shadowOf(emotions).getResultIntent());
			// The fifth choice is expected to clear Ana's reaction on the server; choices 2 and 3
			// are stored as her badge type.
			if (emotion == 5)
				waitFor(() -> server.stories.get(1).badges.isEmpty());
			else
				waitFor(() -> Integer.valueOf(emotion).equals(server.stories.get(1).badges.get(ana.getId())));
		}
		View strip = d.findViewById(R.id.fragment_story_details_badges_main_scroll);
		// With no reactions left, the strip is expected to hide.
		waitFor(() -> strip.getVisibility() != View.VISIBLE);
	}

	@Test
	public void myReactionShowsInTheStripAndOnTheIcon() {
		setUp(true);
		assertTrue(new FastoriesApi().setUserBadgeInStory(ana.getToken(), 1, 2));
		User carol = register("Carol", "carol", "pw");
		assertTrue(new FastoriesApi().setUserBadgeInStory(carol.getToken(), 1, 2));
		StoryDetailActivity d = story(1);
		ViewGroup strip = (ViewGroup) d.findViewById(R.id.fragment_story_details_badges_main_scroll_linear_layout);
		// The server reports a count for every type 1 to 4; with two reactions of type 2, the
		// strip is expected to show only that type, with the number 2.
		waitFor(() -> strip.getChildCount() == 1);
		assertEquals("2", ((TextView) strip.getChildAt(0).findViewById(R.id.badge_item_number)).getText().toString());
		android.widget.ImageView icon = (android.widget.ImageView) d.findViewById(R.id.fragment_story_detail_options_options_smileys_windows);
		// Once Ana's own reaction is known, the icon should no longer show the default smileys
		// picture.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_action_smileys);
	}

	@Test
	public void reportAStory() {
		setUp(true);
		StoryDetailActivity d = story(1);
		// Reporting takes two dialogs: a confirmation, then a reason.
		shadowOf(d).clickMenuItem(R.id.story_details_alert);
		assertEquals(d.getString(R.string.alert_story_confirm), latestDialogText());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(d.getString(R.string.tell_us_the_reason), latestDialogText());
		dialogInput().setText("Copied");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> d.getString(R.string.alert_story_success).equals(latestToast()));
		// The flag is recorded once, for Ana.
		assertEquals(Arrays.asList(ana.getId()), Arrays.asList(server.stories.get(1).flaggedBy.toArray()));
	}

	/**
	 * Opens the spinner's dialog, clicks every row whose label is in names and confirms; rows
	 * already selected are clicked too, which may toggle them.
	 */
	private static void pickCategories(MultiSelectSpinner spinner, String... names) {
		spinner.performClick();
		ListView choices = dialog().getListView();
		for (int i = 0; i < choices.getAdapter().getCount(); i++)
			if (Arrays.asList(names).contains(choices.getAdapter().getItem(i)))
				choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void writeANewStoryThatReachesMyFollowersAndItsCategories() {
		setUp(false);
		NewStoryActivity w = open(NewStoryActivity.class, new Intent());
		MultiSelectSpinner categories = (MultiSelectSpinner) w.findViewById(R.id.multiSelectSpinner_categories);
		// Waits for the languages to load, so that the stored language is the spinner's own
		// choice.
		waitFor(() -> ((android.widget.Spinner) w.findViewById(R.id.activity_new_story_language_selector)).getAdapter() != null);
		View publish = w.findViewById(R.id.activity_new_story_publish_button);
		((EditText) w.findViewById(R.id.activity_new_story_title)).setText("Night");
		// Each tap checks a single missing field: title only gives the missing-text dialog, and
		// title plus text gives the missing-category dialog.
		publish.performClick();
		assertEquals(w.getString(R.string.text_missed), latestDialogText());
		((EditText) w.findViewById(R.id.activity_new_story_text)).setText("It was dark.");
		publish.performClick();
		assertEquals(w.getString(R.string.alert_empty_category), latestDialogText());

		pickCategories(categories, "Horror", "Fantasy");
		publish.performClick();
		waitFor(() -> server.stories.size() == 2);
		FastoriesServer.Story s = server.stories.get(2);
		// The seed genres are numbered from 1 (Drama, Comedy, Romance, Horror, Fantasy), so Horror
		// and Fantasy are stored as 4 and 5.
		assertEquals(Arrays.asList(4, 5), s.categories);
		assertEquals("en", s.language);
		assertEquals(w.getString(R.string.story_published), latestToast());
		// The new story tops Ana's feed because she follows Bob and the server lists the newest
		// first.
		assertEquals("Night", new FastoriesApi().getFeed(ana.getId(), 1, 5).get(0).getTitle());
		// Filtering by genre 4 finds only the new story, since story 1 is Drama.
		assertEquals(Arrays.asList("Night"), Arrays.asList(new FastoriesApi().getStories(null, new pt.teldenex.Fastories.classes.Genre(4, "Horror"), 1, 5, "").get(0).getTitle()));
	}

	@Test
	public void editMyStoryFromItsMenu() {
		setUp(false);
		StoryDetailActivity d = story(1);
		shadowOf(d).clickMenuItem(R.id.story_details_edit);
		EditStoryActivity e = next(d);
		EditText text = (EditText) e.findViewById(R.id.activity_new_story_text);
		waitFor(() -> text.getText().toString().equals("Once upon a time"));
		MultiSelectSpinner categories = (MultiSelectSpinner) e.findViewById(R.id.multiSelectSpinner_categories);
		// The editor is expected to preload the story, including its one category.
		assertEquals(Arrays.asList("Drama"), categories.getSelectedStrings());
		assertEquals("Bob's story", ((EditText) e.findViewById(R.id.activity_new_story_title)).getText().toString());

		text.setText("Hm");
		e.findViewById(R.id.activity_new_story_publish_button).performClick();
		// "Hm" is too short, and the app is expected to refuse it with a dialog before publishing.
		assertEquals(e.getString(R.string.few_characters), latestDialogText());
		text.setText("Once upon a time, again");
		pickCategories(categories, "Comedy");
		e.findViewById(R.id.activity_new_story_publish_button).performClick();
		waitFor(() -> e.getString(R.string.story_edited).equals(latestToast()));
		assertEquals("Once upon a time, again", server.stories.get(1).text);
		// Comedy is added to the existing Drama selection, so the categories become 1 and 2.
		assertEquals(Arrays.asList(1, 2), server.stories.get(1).categories);
	}

	@Test
	public void deleteMyStoryFromItsMenuAndFromTheListsLongPressMenu() {
		setUp(false);
		// A second story gives the menu a target and still leaves story 1 for the list step.
		post(bob, "Second", "Another story", "1,");
		StoryDetailActivity d = story(2);
		shadowOf(d).clickMenuItem(R.id.story_details_delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !server.stories.containsKey(2));

		StoryListActivity feed = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		ListView list = (ListView) feed.findViewById(R.id.fragment_story_list_main_list);
		// Waits until only story 1 is left in the list.
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 1);
		StoryListFragment fragment = (StoryListFragment) feed.getSupportFragmentManager().findFragmentById(R.id.story_list);
		// The long press is simulated at position 1 with child 1; the test expects this to remove
		// story 1, leaving the server with no stories.
		contextMenuItem(feed, fragment, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1), R.id.remove_history);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> server.stories.isEmpty());
		waitFor(() -> feed.getString(R.string.story_removed).equals(latestToast()));
	}
}
