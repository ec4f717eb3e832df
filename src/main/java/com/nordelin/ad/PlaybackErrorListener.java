package com.nordelin.ad;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.view.View;

/**
 * Every player error is shown as a no-connection dialog, whatever the values of what and extra.
 */
final class PlaybackErrorListener implements OnErrorListener {

    AdActivity activity;

    PlaybackErrorListener(final AdActivity activity) {
        this.activity = activity;
    }

    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {

        // 再生ボタンを表示する
        this.activity.playButton.setVisibility(View.VISIBLE);
        // 再生エラーで場合、ダイアログを表示する
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
        builder.setTitle("インターネットに接続されていません");

        builder.setPositiveButton("OK", new NoConnectionOkListener(this));
        // ダイアログを表示する
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Returning true keeps the player from also calling the completion listener, which would
        // track an end and show a second dialog.
        return true;
    }
}
