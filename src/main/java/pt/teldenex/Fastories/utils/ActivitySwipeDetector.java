/*
 * Turns raw touch events into horizontal swipe callbacks. onTouch records the press position on
 * ACTION_DOWN. On ACTION_UP it compares that with the release position and calls the matching
 * on...Swipe method, which logs and forwards to the SwipeInterface given at construction. The down
 * and up coordinates live in fields between the two events, so a release is always measured
 * against the last recorded press.
 */
package pt.teldenex.Fastories.utils;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private SwipeInterface activity;
    /**
     * Both limits are in the pixel units that MotionEvent.getX and getY report, and the
     * comparisons are strict, so a move of exactly 150 is not a swipe.
     */
    static final int MIN_DISTANCE = 150;
    static final int MAX_DISTANCE_Y = 150;
    /**
     * Floats start at zero, so an ACTION_UP with no earlier ACTION_DOWN is measured from the
     * origin.
     */
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(SwipeInterface activity){
        this.activity = activity;
    }

    public void onRightToLeftSwipe(View v){
        Log.i(logTag, "RightToLeftSwipe!");
        activity.swipeLeft(v);
    }

    public void onLeftToRightSwipe(View v){
        Log.i(logTag, "LeftToRightSwipe!");
        activity.swipeRight(v);
    }

    public void onTopToBottomSwipe(View v,int amount){
        Log.i(logTag, "onTopToBottomSwipe!");
        activity.swipeBottom(v,amount);
    }
    public void onBottomToTopSwipe(View v,int amount){
        Log.i(logTag, "onBottomToTopSwipe!");
        activity.swipeUp(v,amount);
    }

    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    // Returning false leaves the press to the view's own touch handling.
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    upY = event.getY();

                    // A positive deltaX means the finger moved left. For example, down at x=400
                    // and up at x=200 gives 200, which is above 150, so with a vertical change
                    // under 150 the right-to-left callback fires and the event is consumed.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // swipe horizontal?
                    if(Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaY) < MAX_DISTANCE_Y){
                        // left or right
                        if(deltaX < 0) { this.onLeftToRightSwipe(v); return true; }
                        if(deltaX > 0) { this.onRightToLeftSwipe(v); return true; }
                    }
                    else {
                        Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE + " OR Y was " + deltaY);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    return false; // We don't consume the event
                }
            }
        }catch(Exception e){Log.i("ActivitySwipeDetector", "ERROR on swipe movement");}

        // Reached for a non-swipe release, other actions and caught exceptions, and leaves the
        // event to the view.
        return false;
    }
}
