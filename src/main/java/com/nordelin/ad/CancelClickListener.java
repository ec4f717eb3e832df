/*
 * Cancel-button handler for the end-of-video dialog; it ignores its owner and does nothing, so
 * clicking only closes the dialog.
 */
package com.nordelin.ad;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    CancelClickListener(final PlaybackCompletionListener owner) {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }

}
