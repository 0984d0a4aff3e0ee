/*
 * Stand-in for erikwt's PullToRefreshListView (no registry serves it, and the app calls a
 * getOnRefreshListener that the published one lacks). A ListView with one header row: pulling the
 * list down from its top past the header's height and letting go refreshes it. Item clicks are
 * handed on with the header left out of the position.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2;
	private static final int PULL_DISTANCE_DP = 60;

	private OnRefreshListener onRefreshListener;
	private final LinearLayout header;
	private final TextView headerText;
	private String pullText = "", releaseText = "", refreshingText = "";
	private int state = PULL_TO_REFRESH;
	private float startY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new LinearLayout(context);
		headerText = new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		headerText.setPadding(pad, pad, pad, pad);
		headerText.setVisibility(View.GONE);
		header.addView(headerText);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public OnRefreshListener getOnRefreshListener() {
		return onRefreshListener;
	}

	public void setTextPullToRefresh(String text) {
		pullText = text;
		showState();
	}

	public void setTextReleaseToRefresh(String text) {
		releaseText = text;
		showState();
	}

	public void setTextRefreshing(String text) {
		refreshingText = text;
		showState();
	}

	public void onRefreshComplete() {
		state = PULL_TO_REFRESH;
		headerText.setVisibility(View.GONE);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	/** Rows may take the touch themselves, so the pull is followed before they get it. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = atTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0) {
					state = pulledFarEnough(event) ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					headerText.setVisibility(event.getY() > startY ? View.VISIBLE : View.GONE);
					showState();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (startY >= 0 && pulledFarEnough(event)) {
					state = REFRESHING;
					headerText.setVisibility(View.VISIBLE);
					showState();
					if (onRefreshListener != null)
						onRefreshListener.onRefresh();
				} else {
					onRefreshComplete();
				}
				startY = -1;
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/** The header row has no height while hidden, so the first row may be the first one shown. */
	private boolean atTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() <= getHeaderViewsCount() && getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean pulledFarEnough(MotionEvent event) {
		return event.getY() - startY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
	}

	private void showState() {
		headerText.setText(state == REFRESHING ? refreshingText : state == RELEASE_TO_REFRESH ? releaseText : pullText);
	}
}
