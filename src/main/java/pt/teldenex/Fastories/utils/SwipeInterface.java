/*
 * Callbacks fired by ActivitySwipeDetector; the vertical ones also take an amount.
 */
package pt.teldenex.Fastories.utils;

import android.view.View;

public interface SwipeInterface {
    void swipeBottom(View v,int amout);
    void swipeUp(View v,int amount);
    void swipeLeft(View v);
    void swipeRight(View v);
}
