/*
 * Handles the end of the activity's video. When online, it marks the end as tracked, shows the
 * play button, sends the end report and asks in a dialog whether to open the ad's URL. OK goes to
 * OpenUrlOkListener and cancel goes to CancelClickListener.
 */
package com.nordelin.ad;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.View;

final class PlaybackCompletionListener implements OnCompletionListener {

    AdActivity activity;

    PlaybackCompletionListener(final AdActivity activity) {
        this.activity = activity;
    }

    public final void onCompletion(final MediaPlayer mp) {

        // When offline, the method does nothing at all, so endTracked stays false and no dialog
        // appears.
        if (AdActivity.isOnline(this.activity.context)) {

            // Playback reached its end, so closing, leaving or going back sends no second end report.
            this.activity.endTracked = true;

            // 再生ボタンを表示する
            this.activity.playButton.setVisibility(View.VISIBLE);

            // トラッキングする
            this.activity.trackEnd(false);

            // ダイアログを作成する
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setTitle(this.activity.title);
            builder.setMessage(this.activity.buttonText);

            // OKの場合
            builder.setPositiveButton("OK", new OpenUrlOkListener(this));
            // キャンセルの場合
            builder.setNegativeButton("キャンセル", new CancelClickListener(this));
            // ダイアログを表示する
            builder.setCancelable(true);
            // setCancelable lets the back key close the dialog without either button's handler
            // running.
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
