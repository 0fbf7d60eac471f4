package com.lanredex.common;

import android.view.MotionEvent;

/**
 * Multi-touch calls of MotionEvent (Android 2.0 and later), kept apart so that timing's touch
 * listener only reaches them when the device reports multi-touch.
 */
public class Wrap2plus {
	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
