/*
 * On touch release, opens the ad's click-through address in another app and closes the activity.
 * The URL joins the decoded endUrl with clickPath and the activity's ids, then adds rd=true;
 * OpenUrlOkListener builds the same URL from its dialog.
 */
package com.nordelin.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class OpenClickTouchListener implements View.OnTouchListener {

    private AdActivity activity;

    OpenClickTouchListener(final AdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {

        switch (event.getAction()) {

            // タッチしたとき
            case MotionEvent.ACTION_UP:
                String endUrl = null;
                try {
                    endUrl = URLDecoder.decode((String) this.activity.adData.get("endUrl"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // Only endUrl is decoded; the carrier and the other values are inserted as the
                // activity holds them, because String.format does no encoding.
                String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", endUrl,
                        this.activity.adData.get("clickPath"), this.activity.adData.get("transactionId"),
                        this.activity.appId, this.activity.udid, this.activity.adData.get("campaignId"),
                        this.activity.adData.get("fullId"), "Android", Build.VERSION.RELEASE, this.activity.carrier);

                Uri uri = Uri.parse(path);

                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                this.activity.startActivity(i);

                // The activity finishes right after handing the URL to ACTION_VIEW, so going back
                // skips past it.
                this.activity.finish();
                break;

            default:
                break;
        }
        return true;
    }
}
