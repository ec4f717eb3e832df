/*
 * Touch handler for the ad screen: on finger release, once playback end has been tracked, it hides
 * the play button, restarts the video and schedules the activity's progress runnable one second
 * later.
 */
package com.nordelin.ad;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Ad On Touch Listener
 *
 */
final class AdTouchListener implements OnTouchListener {
    
    private AdActivity activity;
    
    AdTouchListener(final AdActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            // resume the video playback on touch when playback has ended
            if (activity.endTracked) {
                activity.playButton.setVisibility(View.INVISIBLE);
                activity.videoView.start();
                activity.handler.postDelayed(activity.progressRunnable, 1000);
            }
            
            break;
        }
        
        // Returning true for every action consumes the gesture; if ACTION_DOWN were refused, the
        // later ACTION_UP would never arrive.
        return true;
    }
    
}
