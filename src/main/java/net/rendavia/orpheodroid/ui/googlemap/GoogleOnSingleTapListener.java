package net.rendavia.orpheodroid.ui.googlemap;

import android.view.MotionEvent;

/**
 * Listener for the onSingleTap event.
 */
public interface GoogleOnSingleTapListener {

	/**
	 * Receives the tap's MotionEvent; the caller decides what the returned flag means.
	 */
	public boolean onSingleTap(MotionEvent e);
}
