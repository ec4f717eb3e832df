/*
 * OK handler for the dialog that PlaybackPreparedListener shows when the video cannot start; it
 * finishes the owner's activity.
 */
package com.nordelin.ad;

import android.content.DialogInterface;

final class PlaybackFailedOkListener implements DialogInterface.OnClickListener {

    private PlaybackPreparedListener owner;

    PlaybackFailedOkListener(final PlaybackPreparedListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // アクティビティを終了する
        this.owner.activity.finish();
    }

}
