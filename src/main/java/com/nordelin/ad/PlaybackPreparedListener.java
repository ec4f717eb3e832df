/*
 * Starts the activity's video once it is prepared: the spinner is hidden, playback begins, and
 * progressRunnable is posted one second later on the activity's handler. If start throws, the play
 * button returns and a dialog offers to close the activity.
 */
package com.nordelin.ad;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.View;

final class PlaybackPreparedListener implements OnPreparedListener {

    AdActivity activity;

    PlaybackPreparedListener(final AdActivity activity) {
        this.activity = activity;
    }

    public final void onPrepared(final MediaPlayer mp) {

        // ビデオ再生する
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        // The runnable is posted only after start succeeds, so a failed start schedules nothing.
        try {
            this.activity.videoView.start();

            // ハンドラーを使用して再開する
            this.activity.handler.postDelayed(this.activity.progressRunnable, 1000);
        } catch (Exception e) {
            this.activity.playButton.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setTitle("再生出来ませんでした");
            builder.setPositiveButton("OK", new PlaybackFailedOkListener(this));
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
