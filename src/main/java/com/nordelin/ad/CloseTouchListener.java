/*
 * Close-button touch handler: on finger release it reports the ad end only if that was not already
 * tracked, then finishes the activity.
 */
package com.nordelin.ad;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Close On Touch Listener
 *
 */
final class CloseTouchListener implements OnTouchListener {
	
	private AdActivity activity;
	
	CloseTouchListener(final AdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Without this check, closing after playback ended would send a second end report.
			if (!activity.endTracked) {
			    activity.trackEnd(true);
			}
			activity.finish();
			break;
		}
		
		return true;
	}
	
}
