/*
 * OK handler for the end-of-video dialog: it sends the user to the ad's click-through URL and then
 * closes the activity. It reads the same adData fields, in the same order, as
 * OpenClickTouchListener, so the two URLs match.
 */
package com.nordelin.ad;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class OpenUrlOkListener implements DialogInterface.OnClickListener {

    private PlaybackCompletionListener owner;

    OpenUrlOkListener(final PlaybackCompletionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        // URLを開く
        String endUrl = null;
        try {
            endUrl = URLDecoder.decode((String) this.owner.activity.adData.get("endUrl"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // fullId fills the a parameter, and rd=true is the only addition to the click path's
        // query.
        String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", endUrl,
                this.owner.activity.adData.get("clickPath"), this.owner.activity.adData.get("transactionId"),
                this.owner.activity.appId, this.owner.activity.udid, this.owner.activity.adData.get("campaignId"),
                this.owner.activity.adData.get("fullId"), "Android", Build.VERSION.RELEASE, this.owner.activity.carrier);

        Uri uri = Uri.parse(path);

        // startActivity runs before finish, so the viewer opens even as the activity closes.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        this.owner.activity.startActivity(i);

        // アクティビティを終了する
        this.owner.activity.finish();
    }

}
