package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Takes the picture of the screen that the side menu slides out from under. prepare keeps it, with
 * the width of that screen left showing, for the SlideoutHelper of the menu activity.
 */
public class SlideoutActivity {

	static Bitmap sCoverBitmap;
	static int sWidth = -1;

	public static void prepare(Activity activity, int id, int width) {
		if (sCoverBitmap != null) {
			sCoverBitmap.recycle();
		}
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		View view = activity.findViewById(id);
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			sCoverBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(sCoverBitmap));
		} else {
			sCoverBitmap = null;
		}
		sWidth = width;
		if (statusBarHeight > 0 && sCoverBitmap != null && sCoverBitmap.getHeight() > statusBarHeight) {
			sCoverBitmap = Bitmap.createBitmap(sCoverBitmap, 0, statusBarHeight, sCoverBitmap.getWidth(), sCoverBitmap.getHeight() - statusBarHeight);
		}
	}
}
