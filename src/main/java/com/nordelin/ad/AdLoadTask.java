/*
 * Fetches a list of video ads over HTTP, parses it into per-ad maps on the shared AdView, starts
 * the first ad's video and handles taps on it. doInBackground calls requestAd on a worker thread,
 * which returns the response body, the literal "fail", or null. onPostExecute hands that result to
 * handleResponse on the main thread, which fills adView.ads and reports to adView.listener. Only
 * after at least one ad is kept does the task register itself as the video's touch listener, so
 * onTouch always reads from a list that handleResponse has already built.
 */
package com.nordelin.ad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * One instance is both the loader and, after a successful load, the video's touch listener, so
 * errorMessage and adView stay shared across both roles.
 */
final class AdLoadTask extends AsyncTask implements View.OnTouchListener
{
    /**
     * Set by requestAd on the worker thread on each failure path and read by handleResponse only
     * when the result is "fail"; it is never cleared, so it always holds the last failure's text.
     */
    private String errorMessage;
    /**
     * Holds all state this task reads and writes directly: ads, adData, adIndex, campaignType,
     * hidden, ready, hasError and the display modes.
     */
    private AdView adView;

    AdLoadTask(AdView adView)
    {
        this.adView = adView;
    }

    /**
     * The cast needs execute to receive an actual String[] array, and requestAd uses only its
     * first element as the request URL.
     */
    protected final Object doInBackground(Object... params)
    {
        return requestAd((String[]) params);
    }

    /**
     * Runs on the main thread, so handleResponse may change views and call the listener; result is
     * the body, "fail" or null.
     */
    protected final void onPostExecute(Object result)
    {
        handleResponse((String) result);
    }

    /**
     * Only ACTION_UP acts. Returning true for the other actions consumes ACTION_DOWN, which
     * Android requires for the later ACTION_UP of the same gesture to reach this listener.
     */
    public final boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_UP:
        {
            // The first tap sets hidden, so later taps return false and neither notify the
            // listener nor open anything again until other code clears hidden.
            if (adView.hidden)
                return false;
            adView.hidden = true;

            if (adView.listener != null)
            {
                AdResult result = new AdResult("on touch");
                adView.listener.adDidTap(result);
            }

            // Ads whose campaignType string is neither "1" nor "2" take the click path in
            // adView.sendClickEvent. An ActivityNotFoundException from it is ignored, and the tap
            // still counts as handled.
            if (!((String) ((HashMap) adView.ads.get(adView.adIndex)).get("campaignType")).equals("1")
                    && !((String) ((HashMap) adView.ads.get(adView.adIndex)).get("campaignType")).equals("2"))
            {
                try
                {
                    adView.sendClickEvent();
                }
                catch (ActivityNotFoundException e)
                {
                }
                break;
            }

            String endUrl = null;
            try
            {
                // endUrl is stored percent-encoded in the ad map, so it is decoded before use. If
                // decoding fails, endUrl stays null and String.format writes "null" into the URL.
                endUrl = URLDecoder.decode((String) ((HashMap) adView.ads.get(adView.adIndex)).get("endUrl"), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }

            String creativeId;
            // The creative id sent with the click matches the form being shown: the banner id in
            // banner mode, otherwise the square id.
            if (adView.bannerMode)
                creativeId = (String) ((HashMap) adView.ads.get(adView.adIndex)).get("bannerId");
            else
                creativeId = (String) ((HashMap) adView.ads.get(adView.adIndex)).get("squareId");

            // Example: endUrl "E", clickPath "/c", transactionId "t1", campaignId "7" and
            // creativeId "b3" give
            // "E/c?t=t1&s=<appId>&ty=<deviceId>&c=7&a=b3&dt=Android&dv=<release>&cr=<carrier>&rd=true".
            String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true",
                    endUrl,
                    ((HashMap) adView.ads.get(adView.adIndex)).get("clickPath"),
                    ((HashMap) adView.ads.get(adView.adIndex)).get("transactionId"),
                    adView.appId,
                    adView.deviceId,
                    ((HashMap) adView.ads.get(adView.adIndex)).get("campaignId"),
                    creativeId,
                    "Android",
                    Build.VERSION.RELEASE,
                    adView.carrierName);
            Uri uri = Uri.parse(url);
            // ACTION_VIEW lets the system pick the activity that opens the click URL; the ad's own
            // view state is not changed here.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            adView.context.startActivity(intent);
            break;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * Order matters. Failures are reported first, then a stale or offline result is dropped, then
     * the ad list is rebuilt, and only then is a video started.
     */
    private void handleResponse(String response)
    {
        // This is an identity comparison. It matches because requestAd returns this same string
        // literal, and equal literals are the same interned object; a response body whose text is
        // "fail" is a new String and does not match.
        if (response == "fail")
        {
            // hasError and the hidden view are set even when no listener is attached; only the
            // callback depends on listener.
            adView.hasError = true;
            adView.setVisibility(View.GONE);
            if (adView.listener != null)
            {
                AdResult result = new AdResult(this.errorMessage);
                // The message is the errorMessage that requestAd set for this run, for example
                // "There are no ads" after a 404.
                adView.listener.failedToReceiveAd(result);
            }
            return;
        }

        // requestAd answers null for a view detached before its load ran.
        if (response == null || !adView.ready || !AdView.isNetworkAvailable(adView.context))
            return;

        // one ad per line, tab-separated fields
        String[] lines = response.split("\n");

        // The list is replaced on every response, so adIndex used by onTouch indexes into the
        // newest list.
        adView.ads = new ArrayList<>();

        for (int i = 0; i < lines.length; i++)
        {
            String[] fields = lines[i].split("\t");
            // Rows with fewer than 21 fields are skipped. Because split drops all trailing empty
            // strings, a row that ends in several empty fields can also fall below 21 and be
            // skipped.
            if (fields.length < 21)
                continue;
            if (fields.length == 21)
            {
                // a trailing empty package name is dropped by split
                fields = Arrays.copyOf(fields, 22);
                // Example: 22 fields with an empty last field split into 21 strings; copying to
                // length 22 and setting fields[21] to "" keeps index 21 valid for the package
                // checks.
                fields[21] = "";
            }

            int campaignType;
            try
            {
                // A non-numeric type skips the row before any map is made for it.
                campaignType = Integer.parseInt(fields[2]);
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            // This shared field is overwritten for every parsed row, so after the loop it holds
            // the type of the last row that reached here, not that of the first ad.
            adView.campaignType = campaignType;

            // A new map is created for every row. If no branch below fills it, it stays empty and
            // the row is dropped at the end of the loop.
            adView.adData = new HashMap<>();
            // In square mode only types 2 and 4 are kept. Any other type leaves the map empty.
            if (adView.squareMode)
            {
                if (adView.campaignType == 2)
                {
                    // targeting "2": skip when the package is installed; "3": skip when it is not
                    if (fields[20] != null)
                    {
                        if (fields[20].equals("2"))
                        {
                            try
                            {
                                String packageName = URLDecoder.decode(fields[21], "UTF-8");
                                try
                                {
                                    PackageManager packageManager = adView.context.getPackageManager();
                                    // getApplicationInfo succeeds only for an installed package,
                                    // so reaching the continue means the package is present and
                                    // the row is dropped. NameNotFoundException means it is absent
                                    // and the row is kept.
                                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                    continue;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                        else if (fields[20].equals("3"))
                        {
                            try
                            {
                                String packageName = URLDecoder.decode(fields[21], "UTF-8");
                                try
                                {
                                    PackageManager packageManager = adView.context.getPackageManager();
                                    // Here the logic is reversed: success keeps the row, and
                                    // NameNotFoundException (package not installed) drops it.
                                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    continue;
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                    }
                    // Fixed field positions: 0 to 9 are ids, texts and paths, 10 is the shared
                    // media base, 11 and 12 are the banner id and file, 13 and 14 the square id
                    // and file, 15 and 16 the full id and file, 18 the icon file, 19 the button
                    // text, 20 the targeting mode and 21 the package name.
                    String endUrl = fields[6];
                    String movieBase = fields[10];
                    String bannerFile = fields[12];
                    String squareFile = fields[14];

                    adView.adData.put("transactionId", fields[0]);
                    adView.adData.put("campaignId", fields[1]);
                    adView.adData.put("campaignType", fields[2]);
                    adView.adData.put("title", fields[3]);
                    adView.adData.put("description", fields[4]);
                    adView.adData.put("clientname", fields[5]);
                    adView.adData.put("endUrl", endUrl);
                    adView.adData.put("clickPath", fields[7]);
                    adView.adData.put("startPath", fields[8]);
                    adView.adData.put("endPath", fields[9]);
                    adView.adData.put("cdnUrl", "cdnUrl");
                    adView.adData.put("bannerId", fields[11]);
                    // Media URLs are plain concatenation: base "M/" plus file "b.mp4" gives
                    // "M/b.mp4", so the base must carry any separator itself.
                    adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
                    adView.adData.put("squareId", fields[13]);
                    adView.adData.put("squareMovieUrl", movieBase + squareFile);
                }
                else if (adView.campaignType == 4)
                {
                    if (fields[20] != null)
                    {
                        if (fields[20].equals("2"))
                        {
                            try
                            {
                                String packageName = URLDecoder.decode(fields[21], "UTF-8");
                                try
                                {
                                    PackageManager packageManager = adView.context.getPackageManager();
                                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                    continue;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                        else if (fields[20].equals("3"))
                        {
                            try
                            {
                                String packageName = URLDecoder.decode(fields[21], "UTF-8");
                                try
                                {
                                    PackageManager packageManager = adView.context.getPackageManager();
                                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    continue;
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                    }
                    // Type 4 keeps every form (banner, square and full) plus the optional icon and
                    // button text, unlike type 2, which stops at square.
                    String endUrl = fields[6];
                    String movieBase = fields[10];
                    String bannerFile = fields[12];
                    String squareFile = fields[14];
                    String fullFile = fields[16];

                    adView.adData.put("transactionId", fields[0]);
                    adView.adData.put("campaignId", fields[1]);
                    adView.adData.put("campaignType", fields[2]);
                    adView.adData.put("title", fields[3]);
                    adView.adData.put("description", fields[4]);
                    adView.adData.put("clientname", fields[5]);
                    adView.adData.put("endUrl", endUrl);
                    adView.adData.put("clickPath", fields[7]);
                    adView.adData.put("startPath", fields[8]);
                    adView.adData.put("endPath", fields[9]);
                    adView.adData.put("cdnUrl", "cdnUrl");
                    adView.adData.put("bannerId", fields[11]);
                    adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
                    adView.adData.put("squareId", fields[13]);
                    adView.adData.put("squareMovieUrl", movieBase + squareFile);
                    adView.adData.put("fullId", fields[15]);
                    adView.adData.put("fullMovieUrl", movieBase + fullFile);
                    // The icon is stored only when its file name has at least two characters, so
                    // an empty or one-character field adds no iconUrl key.
                    if (fields[18] != null && fields[18].length() > 1)
                        adView.adData.put("iconUrl", movieBase + fields[18]);
                    // buttonText is stored even when empty, since split yields "" rather than null
                    // for an interior empty field.
                    if (fields[19] != null)
                        adView.adData.put("buttonText", fields[19]);
                }
            }
            else if (adView.campaignType == 1)
            {
                if (fields[20] != null)
                {
                    if (fields[20].equals("2"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                continue;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                    else if (fields[20].equals("3"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                continue;
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                }
                String endUrl = fields[6];
                String movieBase = fields[10];
                String bannerFile = fields[12];

                // Type 1 stores only the banner form, so its map has no squareMovieUrl key.
                adView.adData.put("transactionId", fields[0]);
                adView.adData.put("campaignId", fields[1]);
                adView.adData.put("campaignType", fields[2]);
                adView.adData.put("title", fields[3]);
                adView.adData.put("description", fields[4]);
                adView.adData.put("clientname", fields[5]);
                adView.adData.put("endUrl", endUrl);
                adView.adData.put("clickPath", fields[7]);
                adView.adData.put("startPath", fields[8]);
                adView.adData.put("endPath", fields[9]);
                adView.adData.put("cdnUrl", "cdnUrl");
                adView.adData.put("bannerId", fields[11]);
                adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
            }
            else if (adView.campaignType == 2)
            {
                if (fields[20] != null)
                {
                    if (fields[20].equals("2"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                continue;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                    else if (fields[20].equals("3"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                continue;
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                }
                String endUrl = fields[6];
                String movieBase = fields[10];
                String bannerFile = fields[12];
                String squareFile = fields[14];

                // Type 2 stores the banner and square forms.
                adView.adData.put("transactionId", fields[0]);
                adView.adData.put("campaignId", fields[1]);
                adView.adData.put("campaignType", fields[2]);
                adView.adData.put("title", fields[3]);
                adView.adData.put("description", fields[4]);
                adView.adData.put("clientname", fields[5]);
                adView.adData.put("endUrl", endUrl);
                adView.adData.put("clickPath", fields[7]);
                adView.adData.put("startPath", fields[8]);
                adView.adData.put("endPath", fields[9]);
                adView.adData.put("cdnUrl", "cdnUrl");
                adView.adData.put("bannerId", fields[11]);
                adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
                adView.adData.put("squareId", fields[13]);
                adView.adData.put("squareMovieUrl", movieBase + squareFile);
            }
            else if (adView.campaignType == 3)
            {
                if (fields[20] != null)
                {
                    if (fields[20].equals("2"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                continue;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                    else if (fields[20].equals("3"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                continue;
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                }
                // Type 3 stores the banner and full forms and the optional icon and button, but no
                // square form.
                String endUrl = fields[6];
                String movieBase = fields[10];
                String bannerFile = fields[12];
                String fullFile = fields[16];

                adView.adData.put("transactionId", fields[0]);
                adView.adData.put("campaignId", fields[1]);
                adView.adData.put("campaignType", fields[2]);
                adView.adData.put("title", fields[3]);
                adView.adData.put("description", fields[4]);
                adView.adData.put("clientname", fields[5]);
                adView.adData.put("endUrl", endUrl);
                adView.adData.put("clickPath", fields[7]);
                adView.adData.put("startPath", fields[8]);
                adView.adData.put("endPath", fields[9]);
                adView.adData.put("cdnUrl", "cdnUrl");
                adView.adData.put("bannerId", fields[11]);
                adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
                adView.adData.put("fullId", fields[15]);
                adView.adData.put("fullMovieUrl", movieBase + fullFile);
                if (fields[18] != null && fields[18].length() > 1)
                    adView.adData.put("iconUrl", movieBase + fields[18]);
                if (fields[19] != null)
                    adView.adData.put("buttonText", fields[19]);
            }
            else if (adView.campaignType == 4)
            {
                if (fields[20] != null)
                {
                    if (fields[20].equals("2"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                continue;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                    else if (fields[20].equals("3"))
                    {
                        try
                        {
                            String packageName = URLDecoder.decode(fields[21], "UTF-8");
                            try
                            {
                                PackageManager packageManager = adView.context.getPackageManager();
                                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                continue;
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }
                }
                // Type 4 outside square mode stores the same keys as type 4 in square mode.
                String endUrl = fields[6];
                String movieBase = fields[10];
                String bannerFile = fields[12];
                String squareFile = fields[14];
                String fullFile = fields[16];

                adView.adData.put("transactionId", fields[0]);
                adView.adData.put("campaignId", fields[1]);
                adView.adData.put("campaignType", fields[2]);
                adView.adData.put("title", fields[3]);
                adView.adData.put("description", fields[4]);
                adView.adData.put("clientname", fields[5]);
                adView.adData.put("endUrl", endUrl);
                adView.adData.put("clickPath", fields[7]);
                adView.adData.put("startPath", fields[8]);
                adView.adData.put("endPath", fields[9]);
                adView.adData.put("cdnUrl", "cdnUrl");
                adView.adData.put("bannerId", fields[11]);
                adView.adData.put("bannerMovieUrl", movieBase + bannerFile);
                adView.adData.put("squareId", fields[13]);
                adView.adData.put("squareMovieUrl", movieBase + squareFile);
                adView.adData.put("fullId", fields[15]);
                adView.adData.put("fullMovieUrl", movieBase + fullFile);
                if (fields[18] != null && fields[18].length() > 1)
                    adView.adData.put("iconUrl", movieBase + fields[18]);
                if (fields[19] != null)
                    adView.adData.put("buttonText", fields[19]);
            }
            // Only a filled map is added, and each row adds its own map object, so later rows
            // never overwrite earlier entries.
            if (adView.adData != null)
            {
                if (adView.adData.size() > 0)
                {
                    adView.ads.add(adView.adData);
                }
                // a row of a type this view does not show is skipped; only a list with no ad fails
                else if (adView.listener != null && i == lines.length - 1 && adView.ads.isEmpty())
                {
                    // This fires only when the last line itself reaches this point with an empty
                    // map. If the last line is dropped by a continue above, no failure is reported
                    // here even when ads stays empty.
                    adView.setVisibility(View.GONE);
                    AdResult result = new AdResult("There are no ads");
                    adView.listener.failedToReceiveAd(result);
                }
            }
            else if (adView.listener != null)
            {
                adView.setVisibility(View.GONE);
                AdResult result = new AdResult("There are no ads");
                adView.listener.failedToReceiveAd(result);
            }
        }

        // Success is reported once per response, before the video starts, and only when at least
        // one row was kept.
        if (adView.ads.size() > 0)
        {
            if (adView.listener != null)
            {
                AdResult result = new AdResult("Ad load");
                adView.listener.adLoadSucceeded(result);
            }

            if (!adView.bannerMode)
                adView.currentMovieUrl = "" + ((HashMap) adView.ads.get(0)).get("squareMovieUrl");
            else
                adView.currentMovieUrl = "" + ((HashMap) adView.ads.get(0)).get("bannerMovieUrl");

            // Connectivity is checked again because it may have changed since requestAd ran.
            if (AdView.isNetworkAvailable(adView.context))
            {
                // The previous video source is cleared before the new URI is set.
                adView.videoView.setVideoURI(null);
                adView.videoView.setVideoURI(Uri.parse(adView.currentMovieUrl));
                // The touch listener is attached only on this path, so onTouch never runs for a
                // load that kept no ads.
                adView.videoView.setOnTouchListener(this);
                return;
            }

            // In this offline case, hasError and the hidden view are set only when a listener is
            // attached.
            if (adView.listener != null)
            {
                adView.hasError = true;
                adView.setVisibility(View.GONE);
                AdResult result = new AdResult("Connection error");
                adView.listener.failedToReceiveAd(result);
            }
        }
    }

    /**
     * Returns null if the view is detached, the body on HTTP 200, and "fail" on every other
     * outcome, with errorMessage describing the failure.
     */
    private String requestAd(String... urls)
    {
        // Checked before taking the lock, so a task for a detached view returns at once without a
        // request. handleResponse then ignores the null.
        if (adView.detached)
            return null;

        // Holding the view's lock means that tasks sharing one AdView make their requests one at a
        // time.
        synchronized (adView.lock)
        {
            String body = null;
            boolean failed = false;

            if (!AdView.isNetworkAvailable(adView.context))
            {
                adView.hasError = true;
                this.errorMessage = "Connection error4";
                failed = true;
            }
            else
            {
                // A new client is used per call and shut down in finally, so no connection is kept
                // between loads.
                HttpClient client = new DefaultHttpClient();
                // Both the read timeout and the connect timeout are 10000 ms, so one request waits
                // at most about 10 s per phase before an IOException.
                HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                try
                {
                    // Only the first URL passed to execute is requested.
                    HttpResponse response = client.execute(new HttpGet(urls[0]));
                    switch (response.getStatusLine().getStatusCode())
                    {
                    case 200:
                        body = EntityUtils.toString(response.getEntity());
                        // ready is set true only on HTTP 200, and handleResponse drops any body
                        // that arrives while ready is false.
                        adView.ready = true;
                        break;
                    // 404 is read as an empty ad inventory. Any other non-200 status is reported
                    // as an unavailable application id.
                    case 404:
                        adView.ready = false;
                        failed = true;
                        this.errorMessage = "There are no ads";
                        break;
                    default:
                        adView.ready = false;
                        failed = true;
                        this.errorMessage = "Application id not available";
                        break;
                    }
                }
                catch (IOException e)
                {
                    adView.ready = false;
                    failed = true;
                    this.errorMessage = "Network error";
                }
                finally
                {
                    // Runs after success, error status and IOException alike, releasing the
                    // client's connections.
                    client.getConnectionManager().shutdown();
                }
            }

            // failed, not body, decides the result, so every failure path, including the offline
            // check, returns "fail".
            if (!failed)
                return body;
            return "fail";
        }
    }
}
