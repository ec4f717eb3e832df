/*
 * Dialog click handler that finishes the ad activity whichever button was pressed, because the
 * which argument is ignored.
 */
package com.nordelin.ad;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Finish On Click Listener
 *
 */
final class FinishOnClickListener implements OnClickListener {
    
    private AdActivity activity;
    
    FinishOnClickListener(final AdActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
