/*
 * Background task that sends a click beacon and, for a click, opens the full ad screen.
 * doInBackground passes its strings to trackClick, which stops early if the ad view is detached.
 * Otherwise it holds the ad view's lock while it sends an HTTP GET to the first string. When the
 * second string is "click", it also records playback progress and starts AdActivity with the
 * current ad's data. Callers must pass at least two strings.
 */
package com.nordelin.ad;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Async Task to track click beacon
 *
 */
final class ClickBeaconTask extends AsyncTask {
    
    private AdView adView;
    
    ClickBeaconTask(final AdView adView) {
        this.adView = adView;
    }
    
    @Override
    protected final Object doInBackground(Object... urls) {
        return trackClick((String[]) urls);
    }
    
    /*Utility Methods*/
    
    private String trackClick(String... urls) {
        // This is checked before the lock is taken, so a detached view does no network work.
        if(adView.detached) {
            return null;
        }
        
        // Holding adView.lock serialises this beacon and launch with any other code that locks the
        // same object.
        synchronized (adView.lock) {
            if (AdView.isNetworkAvailable(adView.context)) {
                HttpClient client = new DefaultHttpClient();
                HttpParams parameters = client.getParams();
                
                // Read and connect both time out after 10 seconds, so a stalled server holds the
                // lock for a bounded time.
                HttpConnectionParams.setSoTimeout(parameters, 10000);
                HttpConnectionParams.setConnectionTimeout(parameters, 10000);
                
                HttpUriRequest request = new HttpGet(urls[0]);
                
                try {
                    client.execute(request);
                }
                catch (IOException e) {
                    // IGNORE
                }
                finally {
                    client.getConnectionManager().shutdown();
                }
                
                if (urls[1] == "click") {
                    adView.finished = true;
                    // Whole seconds plus tenths are rounded: 12,678 ms gives the string "12.6" and
                    // the value 13, while 12,345 ms gives "12.3" and 12.
                    adView.playedSeconds = Math.round(Float.parseFloat(adView.videoView.getCurrentPosition()/1000 + "." + ((adView.videoView.getCurrentPosition()/100) % 10)));
                    
                    Intent intent = new Intent(adView.context, AdActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("appId", adView.appId);
                    intent.putExtra("udid", adView.deviceId);
                    intent.putExtra("carrier", adView.carrierName);
                    // The ad at adIndex travels as a Serializable extra, so the cast throws
                    // ClassCastException if it does not implement Serializable.
                    intent.putExtra("arrayList", (Serializable) adView.ads.get(adView.adIndex));
                    intent.putExtra("bannerBeaconEndUrl", adView.getEndUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    adView.context.startActivity(intent);
                }
            }
        }
        
        return null;
    }
    
}
