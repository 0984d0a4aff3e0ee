package pt.teldenex.Fastories;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.utils.FastoriesApi;
import pt.teldenex.Fastories.utils.GlobalVars;
import replacement.FastoriesServer;

/**
 * Starts the replacement server on port 80 with fresh state for each test, and helps a test act
 * as the user: wait for the app's background work, read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected FastoriesServer server;
	private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	@Before
	public void startServer() throws Exception {
		server = FastoriesServer.start(80);
		GlobalVars.USER = null;
		GlobalVars.GENRES = null;
		GlobalVars.SIDE_MENU_ITEM_CLICKED = "";
		GlobalVars.STORIES = null;
		GlobalVars.MAIN_LIST_LAST_POSITION = null;
		controllers.clear();
		// The app's tasks run one after another, as AsyncTask.execute does, and wait while a
		// screen opens: on a device the network is slower than a screen's first frame.
		ShadowPausedAsyncTask.overrideExecutor(r -> tasks.execute(() -> {
			synchronized (gate) {
				while (!gate[0])
					try {
						gate.wait();
					} catch (InterruptedException e) {
						return;
					}
			}
			r.run();
		}));
	}

	private final java.util.concurrent.ExecutorService tasks = java.util.concurrent.Executors.newSingleThreadExecutor();
	private static final boolean[] gate = { true };

	private static void gate(boolean open) {
		synchronized (gate) {
			gate[0] = open;
			gate.notifyAll();
		}
	}

	@After
	public void stopServer() {
		gate(true);
		tasks.shutdownNow();
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the background work started so far has finished and its results are shown. */
	protected void settle() {
		try {
			tasks.submit(() -> { }).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		waitFor(() -> true);
	}

	/** Registers through the app's API and logs the user in as the login screen does. */
	protected static User register(String name, String username, String password) {
		FastoriesApi api = new FastoriesApi();
		api.registerUser(name, username, password);
		return api.loginUser(username, password);
	}

	protected static User loginAs(User us) {
		GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
		app.saveUserData(us);
		return us;
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		gate(false);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		// An activity that finishes in onCreate is not started, as on a device.
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		gate(true);
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user comes back to a screen that another one covered. */
	protected static void resume(Activity a) {
		controllers.get(a).pause().resume();
	}

	protected static void post(User author, String title, String text, String categories) {
		assertTrue(new FastoriesApi().postStory(author.getToken(), categories, title, text, "", "en"));
	}

	protected static void follow(User follower, User followed) {
		assertTrue(new FastoriesApi().followUser(followed.getId(), follower.getToken()));
	}

	/** The rows of a list, its header rows left out. */
	protected static List<Object> rows(ListView list) {
		List<Object> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add(list.getAdapter().getItem(i));
		return out;
	}

	protected static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		for (Object o : rows(list))
			out.add(((pt.teldenex.Fastories.classes.Story) o).getTitle());
		return out;
	}

	/** The next activity the given one started, opened and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", it != null);
		try {
			return open((Class<T>) Class.forName(it.getComponent().getClassName()), it);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps a preference's row, as the user would. */
	@SuppressWarnings("deprecation")
	protected static android.preference.Preference clickPreference(android.preference.PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				break;
			}
		}
		return screen.findPreference(key);
	}

	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof TextView && ((TextView) v).getHint() != null)
			out.add("[" + ((TextView) v).getHint() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	protected static String screen(Activity a) {
		return String.join("\n", texts(a.getWindow().getDecorView()));
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String latestDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog)
			return String.valueOf(shadowOf((AlertDialog) d).getMessage());
		return d == null ? null : String.join("\n", texts(d.getWindow().getDecorView()));
	}
}
