/*
 * Exercises profiles, following, follower lists, blocking and follow requests through the real
 * screens. Each test registers two users with setUp and stores the first one as logged in. The
 * screens are opened through the base class helpers, and the checks look at view state and at the
 * replacement server's follows and blocks. The profile helper waits for the name to show, so the
 * screen has finished its load before a test taps anything.
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import replacement.FastoriesServer;

/** Profiles, following, the follower lists, blocking, follow requests. */
public class PeopleTest extends AppTestCase {

	private User ana, bob;

	private void setUp() {
		ana = register("Ana", "ana", "pw");
		bob = register("Bob", "bob", "pw");
		loginAs(ana);
	}

	private UserDetailsActivity profile(User us) {
		UserDetailsActivity p = open(UserDetailsActivity.class, new Intent().putExtra("user_id", us.getId()));
		waitFor(() -> us.getName().equals(text(p, R.id.activity_user_details_profile_user_name)));
		return p;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Compares the drawable resource a background was inflated from, which is how these tests tell
	 * the follow, unfollow, pending and invisible button states apart.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Null when the server holds no such relation.
	 */
	private FastoriesServer.Follow relation(User follower, User followed) {
		return server.follows.stream().filter(f -> f.follower == follower.getId() && f.followed == followed.getId()).findFirst().orElse(null);
	}

	@Test
	public void aProfileShowsItsCountsAndItsStoriesTenAPage() {
		setUp();
		// Eleven stories fill a first page of ten and leave one for a second page.
		for (int i = 1; i <= 11; i++)
			post(bob, "Story " + i, "Text " + i, "1,");
		follow(ana, bob);
		UserDetailsActivity p = profile(bob);
		assertEquals("1", text(p, R.id.activity_user_details_profile_followers));
		assertEquals("0", text(p, R.id.activity_user_details_profile_following));
		ListView stories = (ListView) p.findViewById(R.id.activity_user_details_stories_list);
		waitFor(() -> stories.getAdapter() != null && stories.getAdapter().getCount() == 10);
		assertEquals("11", text(p, R.id.activity_user_details_profile_nb_fastories));
		UserDetailsFragment fragment = (UserDetailsFragment) p.getSupportFragmentManager().findFragmentById(R.id.user_details_container);
		// A further page that fails keeps the stories shown and comes on the next scroll, not on
		// the layouts that follow the failure.
		FastoriesServer.User owner = server.users.remove(bob.getId());
		// Selecting the last row scrolls to the end, which asks for the next page.
		stories.setSelection(stories.getCount() - 1);
		waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
		// Settling twice lets work started by the first round's results finish as well.
		settle();
		settle();
		// The dialog count is fixed here; after the layouts that follow the failure no further
		// dialog may appear, so those layouts start no new request.
		int dialogs = ShadowDialog.getShownDialogs().size();
		waitFor(() -> !stories.isLayoutRequested());
		settle();
		assertEquals(View.VISIBLE, stories.getVisibility());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		server.users.put(bob.getId(), owner);
		// First visible 5 plus 5 visible reaches the total of 10, the end of the list, so this
		// call asks for the page again.
		fragment.onScroll(stories, 5, 5, 10);
		waitFor(() -> stories.getAdapter().getCount() == 11);

		stories.performItemClick(stories.getAdapter().getView(0, null, stories), 0, 0);
		// Row 0 is the newest story, id 11.
		assertEquals(11, shadowOf(p).getNextStartedActivity().getIntExtra("item_id", 0));
		// The writer's name on a row opens the profile's owner.
		stories.getAdapter().getView(0, null, stories).findViewById(R.id.story_list_item_compressed_user_name).performClick();
		assertEquals(bob.getId(), shadowOf(p).getNextStartedActivity().getIntExtra("user_id", 0));

		UserDetailsActivity mine = profile(ana);
		waitFor(() -> mine.findViewById(R.id.no_fastories_results_for_user).getVisibility() == View.VISIBLE);
		// The user's own profile hides the follow button.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.activity_user_details_follow_button).getVisibility());
	}

	@Test
	public void followAndUnfollowFromTheProfileButtonAndAPrivateProfileWaitsForApproval() {
		setUp();
		UserDetailsActivity p = profile(bob);
		Button button = (Button) p.findViewById(R.id.activity_user_details_follow_button);
		assertEquals(R.drawable.btn_follow, background(button));
		button.performClick();
		waitFor(() -> background(button) == R.drawable.btn_unfollow);
		assertTrue(relation(ana, bob).approved);
		assertEquals("1", text(p, R.id.activity_user_details_profile_followers));
		button.performClick();
		waitFor(() -> background(button) == R.drawable.btn_follow);
		assertEquals(null, relation(ana, bob));

		User carol = register("Carol", "carol", "pw");
		assertTrue(new FastoriesApi().saveUserProfilePrivate(true, carol.getToken()));
		UserDetailsActivity c = profile(carol);
		Button follow = (Button) c.findViewById(R.id.activity_user_details_follow_button);
		follow.performClick();
		// A private profile leaves the relation unapproved, shows the pending button, disables it
		// and keeps the follower count at 0.
		waitFor(() -> background(follow) == R.drawable.btn_pending);
		assertFalse(relation(ana, carol).approved);
		assertFalse(follow.isClickable());
		assertEquals("0", text(c, R.id.activity_user_details_profile_followers));
	}

	@Test
	public void followerAndFollowingListsOpenProfilesAndFollowFromARow() {
		setUp();
		User carol = register("Carol", "carol", "pw");
		follow(carol, bob);
		follow(ana, bob);
		UserDetailsActivity p = profile(bob);
		p.findViewById(R.id.activity_user_details_profile_followers_panel).performClick();
		FollowersListActivity followers = next(p);
		ListView list = (ListView) followers.findViewById(R.id.activity_followers_list);
		// Two followers, with the logged-in user in row 0 and the third user in row 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View carolRow = list.getAdapter().getView(1, null, list);
		assertEquals("Carol", ((TextView) carolRow.findViewById(R.id.user_row_main_panel_user_name)).getText().toString());
		// A user's own row shows the invisible button, so there is nothing to tap.
		assertEquals(R.drawable.btn_invisible, background(list.getAdapter().getView(0, null, list).findViewById(R.id.user_row_follow_button)));
		carolRow.findViewById(R.id.user_row_follow_button).performClick();
		waitFor(() -> relation(ana, carol) != null);
		carolRow.findViewById(R.id.user_row_main_panel_user_name).performClick();
		assertEquals(carol.getId(), shadowOf(followers).getNextStartedActivity().getIntExtra("user_id", 0));
		// Drawn again, the row keeps the new state.
		assertEquals(R.drawable.btn_unfollow, background(list.getAdapter().getView(1, carolRow, list).findViewById(R.id.user_row_follow_button)));

		p.findViewById(R.id.activity_user_details_profile_following_panel).performClick();
		// A user who follows nobody gets a dialog instead of a list screen.
		assertEquals(p.getString(R.string.user_not_following_anyone), latestDialogText());

		UserDetailsActivity c = profile(carol);
		c.findViewById(R.id.activity_user_details_profile_following_panel).performClick();
		FollowingListActivity following = next(c);
		ListView followed = (ListView) following.findViewById(R.id.activity_following_list);
		waitFor(() -> followed.getAdapter() != null && followed.getAdapter().getCount() == 1);
		assertEquals(bob.getName(), ((User) followed.getAdapter().getItem(0)).getName());
	}

	@Test
	public void blockAndUnblockFromTheProfileMenu() {
		setUp();
		follow(ana, bob);
		UserDetailsActivity p = profile(bob);
		shadowOf(p).clickMenuItem(R.id.activity_user_block_unblock_user);
		// A block is stored as the pair of blocker and blocked, and it also removes the existing
		// follow.
		waitFor(() -> server.blocks.contains(java.util.Arrays.asList(ana.getId(), bob.getId())));
		waitFor(() -> p.getString(R.string.blocked_user).equals(latestToast()));
		assertEquals(null, relation(ana, bob));
		// The profile reloads after the block and turns the menu item into Unblock.
		settle();
		shadowOf(p).clickMenuItem(R.id.activity_user_block_unblock_user);
		waitFor(() -> server.blocks.isEmpty());
	}

	@Test
	public void acceptOrRefuseEachPendingRequest() {
		setUp();
		User carol = register("Carol", "carol", "pw");
		assertTrue(new FastoriesApi().saveUserProfilePrivate(true, ana.getToken()));
		follow(bob, ana);
		follow(carol, ana);
		PendingRequestsActivity pending = open(PendingRequestsActivity.class, new Intent());
		ListView list = (ListView) pending.findViewById(R.id.activity_pending_resquests_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_row_pending_request_accept_button).performClick();
		// Accepting approves the relation and takes the row out of the list.
		waitFor(() -> relation(bob, ana).approved && list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_row_pending_request_refuse_button).performClick();
		// Refusing the last request deletes the relation and closes the screen with a toast.
		waitFor(pending::isFinishing);
		assertEquals(null, relation(carol, ana));
		assertEquals(pending.getString(R.string.no_pending_resquests), latestToast());
	}
}
