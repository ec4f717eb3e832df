/*
 * Builds one screen that holds a banner AdView for app id "demo", attaches a listener that prints
 * each ad event with its message, and then starts the ad load.
 */
package com.nordelin.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.nordelin.ad.AdListener;
import com.nordelin.ad.AdResult;
import com.nordelin.ad.AdView;

/**
 * The README's host app: one screen with a banner AdView for the stand-in's app id, in test mode.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);

        // The third argument is the icon mode, so false asks for banner campaigns, as the tests'
        // start helper shows.
        AdView adView = new AdView(this, "demo", false, true);
        adView.setAdListener(new AdListener() {
            public void adLoadSucceeded(AdResult adResult) { System.out.println("adLoadSucceeded: " + adResult.getMessage()); }
            public void failedToReceiveAd(AdResult adResult) { System.out.println("failedToReceiveAd: " + adResult.getMessage()); }
            public void adDidTap(AdResult adResult) { System.out.println("adDidTap: " + adResult.getMessage()); }
            public void detachedFromWindow(AdResult adResult) { System.out.println("detachedFromWindow: " + adResult.getMessage()); }
        });
        // The view is added before adStart, so it is already in the window when loading begins.
        layout.addView(adView);
        adView.adStart();
    }
}
