package pt.teldenex.Fastories;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telveto.android.slideout.SlideoutHelper;

/**
 * The side menu: SideMenuListFragment slid out from under the story list. Choosing an entry, or
 * Back, slides it closed again.
 */
public class SideMenuListActivity extends SherlockFragmentActivity {

	private SlideoutHelper mSlideoutHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlideoutHelper = new SlideoutHelper(this);
		mSlideoutHelper.activate();
		getSupportFragmentManager().beginTransaction()
				.add(com.telveto.android.slideout.R.id.slideout_placeholder, new SideMenuListFragment(), "menu")
				.commit();
		mSlideoutHelper.open();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mSlideoutHelper.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}
}
