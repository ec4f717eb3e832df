/*
 * OK handler for the no-connection dialog shown by PlaybackErrorListener; it finishes the activity
 * that played the video.
 */
package com.nordelin.ad;

import android.content.DialogInterface;

final class NoConnectionOkListener implements DialogInterface.OnClickListener {

    private PlaybackErrorListener owner;

    NoConnectionOkListener(final PlaybackErrorListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // アクティビティを終了する
        this.owner.activity.finish();

    }

}
