package pt.teldenex.Fastories;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The start, not a test: opens the launcher as the user would, with the replacement server
 * running, and prints the screen that shows. Run it with the README's start command.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		Activity launcher = open(StoryListActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity shown = launcher.isFinishing() ? next(launcher) : launcher;
		waitFor(() -> true);
		System.out.println("Showing: " + shown.getClass().getSimpleName());
		System.out.println(screen(shown));
	}
}
