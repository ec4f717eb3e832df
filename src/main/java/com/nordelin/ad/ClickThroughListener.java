/*
 * Touch handler that, on finger release, builds the click-through URL from the ad data, opens it
 * with an ACTION_VIEW intent and closes the ad activity. The URL joins the decoded endUrl and
 * clickPath with query values for transaction, appId, udid, campaign, fullId, platform, OS release
 * and carrier.
 */
package com.nordelin.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Click Through Listener
 *
 */
final class ClickThroughListener implements OnTouchListener
{
    
    private AdActivity activity;
    
    ClickThroughListener(final AdActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            
            String endUrl = null;
            try {
                // The stored endUrl is URL-encoded. If decoding throws, endUrl stays null and %s
                // writes the text "null" in its place.
                endUrl = URLDecoder.decode((String) activity.adData.get("endUrl"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // IGNORE
            }
            
            String beaconUrl = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", 
                                             endUrl, activity.adData.get("clickPath"), activity.adData.get("transactionId"), 
                                             activity.appId, activity.udid, activity.adData.get("campaignId"), activity.adData.get("fullId"), 
                                             "Android", VERSION.RELEASE, activity.carrier);
            
            Uri uri = Uri.parse(beaconUrl);
            
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(browserIntent);
            
            // Finishing right after the launch means this ad screen is not shown again when the
            // user leaves the browser.
            activity.finish();
            
            break;
        }
        
        return true;
    }
    
}
