/*
 * Drives the message, notification and settings screens against the replacement server, one fresh
 * server per test from the base class. Each test first calls setUp to register two users and store
 * the first as logged in. It seeds data through FastoriesApi, opens a screen and waits for its
 * list to fill. It then checks row texts, the intents the screen started and the server's state.
 * Push tests broadcast a receive intent and run each service the app started by hand. The
 * notification that was posted is then read back from the NotificationManager shadow.
 */
package pt.teldenex.Fastories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;

/** Messages, notifications, GCM push and the Parse channel. */
public class MessagingTest extends AppTestCase {

	private User ana, bob;

	/**
	 * Not a JUnit hook, so each test calls it first; it runs after the base class has reset the
	 * server and global state.
	 */
	private void setUp() {
		ana = register("Ana", "ana", "pw");
		bob = register("Bob", "bob", "pw");
		loginAs(ana);
	}

	private static void send(User from, User to, String text) {
		assertTrue(new FastoriesApi().sendPrivateMessage(text, String.valueOf(from.getId()), String.valueOf(to.getId())));
	}

	/**
	 * Starts after the header rows and draws every row fresh, with no recycled view, then reads
	 * one TextView by id from each.
	 */
	private static List<String> rowTexts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/**
	 * Holds the last row view drawn for each list, so that unread can pass it back in as the view
	 * to recycle.
	 */
	private static final java.util.Map<ListView, View> drawn = new java.util.HashMap<>();

	/** Draws the row into the view the list drew last, as a scrolling list recycles its views. */
	private static boolean unread(ListView list, int row, int panel) {
		// Reusing the previous view checks that the adapter resets a row's background, not only
		// sets it: a read row drawn into an unread row's view must lose the grey.
		drawn.put(list, list.getAdapter().getView(row + list.getHeaderViewsCount(), drawn.get(list), list));
		ColorDrawable bg = (ColorDrawable) drawn.get(list).findViewById(panel).getBackground();
		// A row counts as unread only when its panel's background is the Fastories_LighterGray
		// colour; no background counts as read.
		return bg != null && bg.getColor() == list.getResources().getColor(R.color.Fastories_LighterGray);
	}

	@Test
	public void myConversationsShowTheOtherPartyAndTheLastMessageAndOpenOne() {
		setUp();
		User carol = register("Carol", "carol", "pw");
		send(bob, ana, "Hi Ana");
		send(carol, ana, "Hello");
		send(ana, bob, "Hi Bob");
		MessagesListActivity m = open(MessagesListActivity.class, new Intent());
		ListView list = (ListView) m.findViewById(R.id.activity_messages_list_main_list);
		// Three adapter entries are one header and two conversations, so rowTexts returns two
		// entries.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Bob", "Carol"), rowTexts(list, R.id.message_row_other_user_name));
		assertEquals(Arrays.asList("Hi Bob", "Hello"), rowTexts(list, R.id.message_row_message_message));
		// Row 1 is drawn first and row 0 is then drawn into the same view, which is the recycling
		// case described above.
		assertTrue(unread(list, 1, R.id.message_row_main_panel));
		assertFalse(unread(list, 0, R.id.message_row_main_panel));

		// Position 2 is the second conversation, because the header takes position 0.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(carol.getId(), it.getIntExtra("other_user_id", 0));
	}

	@Test
	public void oneConversationNewestFirstWithItsMenuToWrite() {
		setUp();
		send(bob, ana, "One");
		send(ana, bob, "Two");
		MessagesListFromUserActivity c = open(MessagesListFromUserActivity.class,
				new Intent().putExtra("other_user_id", bob.getId()).putExtra("other_user_name", "Bob"));
		ListView list = (ListView) c.findViewById(R.id.activity_messages_list_from_user);
		// One header plus the two messages.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Two", "One"), rowTexts(list, R.id.message_row_message_message));
		// Opening the conversation marks the first message sent, stored under key 1, as read on
		// the server.
		assertTrue(server.messages.get(1).read);

		shadowOf(c).clickMenuItem(R.id.send_message_option);
		Intent it = shadowOf(c).getNextStartedActivity();
		assertEquals(SendNewMessageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(bob.getId(), it.getIntExtra("to_user_id", 0));
	}

	@Test
	public void sendAPrivateMessageFromAProfile() {
		setUp();
		UserDetailsActivity p = open(UserDetailsActivity.class, new Intent().putExtra("user_id", bob.getId()));
		waitFor(() -> "Bob".equals(((TextView) p.findViewById(R.id.activity_user_details_profile_user_name)).getText().toString()));
		shadowOf(p).clickMenuItem(R.id.activity_user_details_send_message);
		SendNewMessageActivity s = next(p);
		assertEquals(s.getString(R.string.send_message_to) + " Bob", ((TextView) s.findViewById(R.id.activity_new_message_target_name)).getText().toString());
		View sendButton = s.findViewById(R.id.new_message_send_button);
		// With an empty text, the send shows a dialog and posts nothing, as the next two asserts
		// check.
		sendButton.performClick();
		assertEquals(s.getString(R.string.empty_message), latestDialogText());
		assertTrue(server.messages.isEmpty());

		((EditText) s.findViewById(R.id.activity_new_message_text)).setText("See you at 5, ok?");
		sendButton.performClick();
		// The screen finishes itself once the send succeeds, so waiting for that covers the
		// background call.
		waitFor(s::isFinishing);
		assertEquals(s.getString(R.string.message_send), latestToast());
		assertEquals("See you at 5, ok?", new FastoriesApi().getRecentMessageFeed(bob.getId(), 1, 10).get(0).getMessage());
		// The sender on the server is the logged-in user, although the screen was given only the
		// recipient.
		assertEquals(ana.getId(), server.messages.get(1).from);
	}

	@Test
	public void myNotificationsShowEachKindAndATapMarksItReadAndOpensItsSubject() {
		setUp();
		User carol = register("Carol", "carol", "pw");
		post(ana, "Ana's", "Ana writes", "1,");
		follow(ana, carol);
		follow(bob, ana);
		FastoriesApi api = new FastoriesApi();
		assertTrue(api.toogleStoryToFavorite(1, bob.getToken()));
		assertTrue(api.postComment(1, bob.getToken(), "Nice"));
		post(carol, "Carol's", "Carol writes", "1,");
		assertTrue(api.shareStoryWithUser(bob.getToken(), 2, ana.getId(), "Read this"));
		assertTrue(api.saveUserProfilePrivate(true, ana.getToken()));
		follow(carol, ana);

		NotificationListActivity n = open(NotificationListActivity.class, new Intent());
		ListView list = (ListView) n.findViewById(R.id.activity_notification_list_main_list);
		// Seven adapter entries are one header and six notifications, listed newest first, so the
		// follow request made after the profile went private comes first.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		assertEquals(Arrays.asList("Carol wants to follow you", "Bob shared a story with you: \"Read this\"",
				"Carol published a story: \"Carol's\"", "Bob commented: \"Nice\"", "Bob added your story to favorites",
				"Bob started following you"), rowTexts(list, R.id.notification_row_notification_message));
		assertTrue(unread(list, 2, R.id.notification_row_main_panel));

		// Position 3, counting the header at 0, is the published-story row; it opens story 2, the
		// second one posted.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
		assertEquals(2, shadowOf(n).getNextStartedActivity().getIntExtra("item_id", 0));
		// Marking the row read happens in the background, so the test waits for the server rather
		// than asserting at once.
		waitFor(() -> server.notifications.get(5).read);
		// Position 1 is the follow request, which opens the requester's profile.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals(carol.getId(), shadowOf(n).getNextStartedActivity().getIntExtra("user_id", 0));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the GCM service on each intent the GCM stand-in started, as Android would. */
	private static void runGcmService() {
		// Idles the main looper first, so the broadcast has reached the receiver and its
		// startService call is recorded.
		waitFor(() -> true);
		Intent it;
		// Robolectric records started services without running them; each recorded intent is taken
		// off the queue and run once through create, handleIntent and destroy.
		while ((it = shadowOf(app()).getNextStartedService()) != null)
			Robolectric.buildIntentService(GCMIntentService.class, it).create().handleIntent().destroy();
		waitFor(() -> true);
	}

	@Test
	public void turningAlertsOnRegistersTheDeviceAndOffUnregistersIt() {
		setUp();
		PrefsActivity prefs = open(PrefsActivity.class, new Intent());
		// A single tap turns the checkbox on, and the registration that follows must reach the
		// server.
		assertTrue(((CheckBoxPreference) clickPreference(prefs, "alertas_ligado")).isChecked());
		runGcmService();
		waitFor(() -> server.devices.size() == 1);
		// The first element of a device entry is the owner's user id.
		assertEquals(ana.getId(), server.devices.iterator().next().get(0));

		assertFalse(((CheckBoxPreference) clickPreference(prefs, "alertas_ligado")).isChecked());
		runGcmService();
		waitFor(() -> server.devices.isEmpty());
	}

	private static String userJson(User us) {
		// Builds the JSON that the push's author and target extras carry.
		return "{\"id\":" + us.getId() + ",\"name\":\"" + us.getName() + "\",\"photo\":\"/images/no_photo.png\"}";
	}

	private static void push(String type, User author, User target) {
		// setPackage limits the broadcast to the app's own receivers.
		Intent it = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
		it.putExtra("type", type).putExtra("author", userJson(author)).putExtra("target", userJson(target));
		app().sendBroadcast(it);
		runGcmService();
	}

	private static Notification shown() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.fastories_notification);
	}

	@Test
	public void aFollowPushOffersFollowBackAndItsActionFollows() throws Exception {
		setUp();
		follow(bob, ana);
		push("1", bob, ana);
		Notification n = shown();
		assertEquals(app().getString(R.string.follow), n.actions[0].title.toString());
		// The service is gone and its receivers with it; the manifest's receiver takes the action.
		n.actions[0].actionIntent.send();
		waitFor(() -> server.follows.stream().anyMatch(f -> f.follower == ana.getId() && f.followed == bob.getId()));
		// Taking the action also removes the notification.
		assertNull(shown());
	}

	@Test
	public void aFollowRequestPushIsAcceptedFromItsAction() throws Exception {
		setUp();
		assertTrue(new FastoriesApi().saveUserProfilePrivate(true, ana.getToken()));
		follow(bob, ana);
		push("6", bob, ana);
		Notification n = shown();
		assertEquals(app().getString(R.string.accept), n.actions[0].title.toString());
		n.actions[0].actionIntent.send();
		// The only follow relation, the request made above, is now approved.
		waitFor(() -> server.follows.get(0).approved);
	}

	@Test
	public void aPushTypeSwitchedOffOrNoStoredUserPostsNothing() {
		setUp();
		// With this alert kind switched off, a matching push posts no notification.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("alertas_seguidores_ligado", false).commit();
		push("1", bob, ana);
		assertNull(shown());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("alertas_seguidores_ligado", true).commit();
		((GlobalVars) app()).deleteUserData();
		push("1", bob, ana);
		assertNull(shown());
	}

	@Test
	public void theFeedSubscribesMyParseChannel() throws Exception {
		setUp();
		open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		// The channel map is a private static field, so it is read by reflection; each channel
		// name maps to the activity class it opens.
		java.lang.reflect.Field channels = com.parse.PushService.class.getDeclaredField("channels");
		channels.setAccessible(true);
		assertEquals(StoryListActivity.class, ((java.util.Map<?, ?>) channels.get(null)).get("fastories_40_" + ana.getId()));
	}
}
