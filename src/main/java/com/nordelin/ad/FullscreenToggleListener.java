/*
 * Touch handler that switches the video between fullscreen landscape and normal portrait on each
 * finger release. AdActivity.fullscreen holds the current mode. The static
 * AdActivity.lastTimestamp is shared by every instance and debounces toggles. Entering fullscreen
 * saves the video's right and bottom edges, which leaving reuses before full-width, wrap-content
 * sizing is restored.
 */
package com.nordelin.ad;

import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Fullscreen Toggle Listener
 * 
 */
final class FullscreenToggleListener implements OnTouchListener {
	
	private AdActivity activity;
	
	FullscreenToggleListener(final AdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			long current = System.currentTimeMillis();
			// A release within one second of the last toggle is ignored and not consumed: after a
			// toggle at 4,500 ms, a release at 5,000 ms gives 500 < 1000 and returns false.
			if (current - AdActivity.lastTimestamp < 1000) {
				return false;
			}
			
			if (!activity.fullscreen) {
				
				activity.fullscreen = true;
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																				 RelativeLayout.LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				activity.videoView.setLayoutParams(lp);
				
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
				// These are edge coordinates rather than sizes; they become the right and bottom
				// arguments of layout() when fullscreen is left.
				activity.savedWidth = activity.videoView.getRight();
				activity.savedHeight = activity.videoView.getBottom();
				
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
				AdActivity.lastTimestamp = current;
			}
			else {
				
				activity.fullscreen = false;
				
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
																				 RelativeLayout.LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.ALIGN_BASELINE);
				lp.addRule(RelativeLayout.ALIGN_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_LEFT);
				lp.addRule(RelativeLayout.ALIGN_RIGHT);
				
				// The saved edges are applied at once, keeping the current left and top, before
				// the new layout params take effect.
				activity.videoView.layout(activity.videoView.getLeft(), activity.videoView.getTop(), (int) activity.savedWidth, (int) activity.savedHeight);
				
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				activity.videoView.setLayoutParams(lp);
				
				AdActivity.lastTimestamp = current;
			}
			
			break;
		}
		
		return true;
	}

}
