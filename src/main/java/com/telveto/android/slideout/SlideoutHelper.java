/*
 * activate builds the layout and must run before open or close, which read mCover and mShift.
 * mShift is the menu's width: the screen width less the strip of the old screen left showing. The
 * cover is an ImageView as wide as the screen, placed at x = mShift. Both slides move it with
 * translate animations that share DURATION_MS, so close can finish the activity just as its slide
 * ends.
 */
package com.telveto.android.slideout;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

/**
 * Lays the menu activity out as the slide-out: the menu in slideout_placeholder, and beside it the
 * picture that SlideoutActivity.prepare took of the screen below. open slides that picture aside,
 * close slides it back and finishes the menu activity.
 */
@SuppressWarnings("deprecation")
public class SlideoutHelper {

	private static final int DURATION_MS = 300;

	private final Activity mActivity;
	private ImageView mCover;
	private int mShift;

	public SlideoutHelper(Activity activity) {
		mActivity = activity;
	}

	public void activate() {
		mActivity.setContentView(R.layout.slideout);
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Example: a 480-pixel screen with no positive sWidth keeps 120 pixels showing, so mShift
		// is 360.
		int width = SlideoutActivity.sWidth > 0 ? SlideoutActivity.sWidth : metrics.widthPixels / 4;
		mShift = metrics.widthPixels - width;

		View placeholder = mActivity.findViewById(R.id.slideout_placeholder);
		placeholder.setLayoutParams(new AbsoluteLayout.LayoutParams(mShift, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));

		mCover = (ImageView) mActivity.findViewById(R.id.slidedout_cover);
		mCover.setLayoutParams(new AbsoluteLayout.LayoutParams(metrics.widthPixels, AbsoluteLayout.LayoutParams.MATCH_PARENT, mShift, 0));
		if (SlideoutActivity.sCoverBitmap != null)
			mCover.setImageBitmap(SlideoutActivity.sCoverBitmap);
		mCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open() {
		// The cover starts 360 pixels to the left, hiding the menu, and ends at its laid-out x of
		// 360.
		slide(-mShift, 0);
	}

	public void close() {
		slide(0, -mShift);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			}
		}, DURATION_MS);
	}

	private void slide(int from, int to) {
		Animation animation = new TranslateAnimation(from, to, 0, 0);
		animation.setDuration(DURATION_MS);
		// Keeps the cover where the animation ends; without it the cover would jump back to x =
		// mShift.
		animation.setFillAfter(true);
		mCover.startAnimation(animation);
	}
}
