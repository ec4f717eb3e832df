/*
 * Switches the activity's video to full screen on touch release: the view is stretched to fill its
 * parent, the orientation is locked to landscape and the status bar is hidden.
 */
package com.nordelin.ad;

import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

final class FullscreenTouchListener implements View.OnTouchListener {

    private AdActivity activity;

    FullscreenTouchListener(final AdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {

        // The flag is set on every event, including down and move, before the switch looks at the
        // action, so it is true from the first touch even if no release follows.
        this.activity.fullscreen = true;

        switch (event.getAction()) {

            // タッチしたとき
            case MotionEvent.ACTION_UP:

                // フルスクリーンへフラグを変更する
                this.activity.fullscreen = true;

                // フルスクリーンへ変更する
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);

                // Pinning all four edges makes the video cover the parent however the parent is
                // sized.
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                this.activity.videoView.setLayoutParams(param);

                // 画面を回転する
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                // ステータスバーを消す
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;

            default:
                break;

        }

        // Returning true for every event, ACTION_DOWN included, keeps the gesture with this
        // listener so that the ACTION_UP arrives.
        return true;
    }
}
