/*
 * Shows a small banner or square video ad inside a RelativeLayout and keeps the ad server informed
 * while it plays. A constructor reads the app id and mode, init builds the VideoView and progress
 * bar, and adStart registers a screen-state receiver and calls fetchAd, which hands the request
 * URL to AdLoadTask. Playback then runs through the MediaPlayer callbacks: onPrepared starts or
 * pauses according to the visible flag, and onCompletion reports the end and moves adIndex through
 * the ads list, fetching again after the last entry. Start, end and click beacons are built from
 * the current ads entry and sent through ClickBeaconTask; stop cancels both tasks and drops the
 * VideoView.
 */
package com.nordelin.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * An {@link AdView} is a Ad unit view enabling you place video ads in your Android app.
 * 
 * <p>
 * <em>Notes</em>:
 * <ul>
 * <li>This component need ACCESS_NETWORK_STATE permission in your AndroidManifest.xml.</li>
 * <li>If you want to use READ_PHONE_STATE permission,require permission in your AndroidManifest.xml
 * </ul>
 */

public class AdView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    /**
     * Sent to the server as sv in the fetch URL.
     */
    private String version = "1.1.1";
    /**
     * Fixed id for this view. If the view already has this id when init runs, init returns before
     * adding the video view and progress bar; otherwise init assigns it.
     */
    private static int VIEW_ID = 1713033990;
    // Managed values for controlling the ad service
    String carrierName = "";
    /**
     * True for the banner, whose height is 50 times the display scale, and false for the 60-by-60
     * square icon. It picks the movie URL key and the ad id key (bannerId or squareId) that are
     * read from every ad entry.
     */
    public boolean bannerMode = true;
    boolean squareMode;
    boolean finished = false;
    /**
     * Sent as type in the fetch URL; it is "banner" unless icon mode switches it to "icon".
     */
    private String adType = "banner";
    /**
     * Seconds played of the current clip, with one decimal, set by reportEnd and getEndUrl and
     * sent as pt.
     */
    float playedSeconds = 0.0F;
    /**
     * Set only when a connection or player failure was passed to the listener; pausePlayback then
     * skips the cancelled end report, and adStart clears it.
     */
    boolean hasError = false;
    private boolean testMode = false;
    boolean ready;
    int campaignType;

    String appId;
    String deviceId;
    HashMap adData;
    Context context;
    private ProgressBar progressBar;
    VideoView videoView = null;
    /**
     * Index into ads of the clip now playing; onCompletion advances it, and every beacon reads ads
     * at this index.
     */
    int adIndex = 0;
    String currentMovieUrl;
    /**
     * Millisecond position saved by pausePlayback. A value above 0 makes resumePlayback seek back
     * to it, and onCompletion resets it to 0.
     */
    private int playbackPosition = 0;
    /**
     * List of ad entries, each read as a HashMap with keys such as endUrl, transactionId and
     * campaignId; it is null until filled, which sendStartEvent and reportEnd check for.
     */
    ArrayList ads;
    private BroadcastReceiver screenReceiver;
    /**
     * Follows window visibility; onPrepared starts playback only while it is true.
     */
    protected boolean visible;
    /**
     * Set by stop and onDetachedFromWindow, cleared by adStart.
     */
    boolean detached = false;
    Object lock = new Object();
    AdListener listener;
    private AdLoadTask fetchTask;
    ClickBeaconTask trackingTask;

    /**
     * Set only by the XML constructor, so a view inflated from a layout starts fetching from init
     * by itself, while views built in code wait for adStart.
     */
    private boolean autoStart = false;
    boolean hidden = false;

    /**
     * Bound to the looper of the thread that builds the view, where retryRunnable runs.
     */
    private final Handler handler = new Handler();

    /**
     * A {@link Runnable} posted one second after playback starts from the beginning.
     */
    private final Runnable retryRunnable = new PlaybackRetryRunnable(this);

    /**
     * Fetches again with the current state, without the flag reset and receiver registration that
     * adStart does.
     */
    void refreshAd() {
        this.fetchAd();
    }

    /**
     * Builds a bare view with no app id and no init, so videoView stays null and adStart returns
     * at once.
     */
    public AdView(Context context) {
        super(context);
    }

    /**
     * Every failure branch below checks this for null; without a listener, those branches return
     * without hiding the view or setting hasError.
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Constructor
     * 
     * @param context
     *            the context.
     * @param appId
     *            the application id.
     * @param iconMode
     *            true if icon mode.
     * @param testMode
     *            true if test mode.
     */
    public AdView(Context context, String appId, boolean iconMode, boolean... testMode) {
        super(context);

        // A null app id leaves the view uninitialised, so videoView stays null and adStart does
        // nothing.
        if (appId == null) {
            return;
        }

        if (iconMode) {
            this.bannerMode = false;
            adType = "icon";
        }

        this.context = context;
        this.appId = appId;

        // Only the first extra flag is read; with none, test mode stays off.
        if (testMode.length > 0) {
            this.testMode = testMode[0];
        }

        init();
    }

    /**
     * Constructor
     * 
     * @param context
     *            the context.
     * @param attrs
     *            the attribute set contains [appid], [icon] or [test]
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read without a namespace, so the layout must write appid, icon and test
        // with no prefix.
        appId = attrs.getAttributeValue(null, "appid");
        if (appId == null) {
            return;
        }

        // icon="true" gives the square icon view, as iconMode does; a missing attribute means banner.
        if (attrs.getAttributeBooleanValue(null, "icon", false)) {
            bannerMode = false;
            adType = "icon";
        }

        testMode = attrs.getAttributeBooleanValue(null, "test", false);

        autoStart = true;
        this.context = context;

        init();
    }

    /**
     * initialize
     */
    private void init() {
        // carrierName stays empty unless READ_PHONE_STATE is granted and a TelephonyManager is
        // available.
        int permissionCheck = context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE,
                context.getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                carrierName = manager.getSimOperatorName();
            }
        }

        videoView = new VideoView(context);

        setBackgroundColor(Color.TRANSPARENT);
        videoView.setBackgroundColor(Color.TRANSPARENT);

        // This view is the prepared, completion and error listener, so the MediaPlayer callbacks
        // below drive the whole ad sequence.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        if (this.getId() == VIEW_ID) {
            if (listener != null) {
                this.setVisibility(GONE);
                AdResult result = new AdResult("DuplicateError");
                listener.failedToReceiveAd(result);
            }
            return;
        }

        videoView.requestFocus();
        videoView.setZOrderMediaOverlay(true);

        this.setId(VIEW_ID);

        // add the video view to the parent.
        float density = getDisplayScale(this.getContext());
        // Sizes round to the nearest pixel. At a scale of 1.5 the square is 60*1.5+0.5 = 90.5, so
        // 90 px, and the banner height is 50*1.5+0.5 = 75.5, so 75 px.
        if (!bannerMode) {
            squareMode = true;
            int pixel = (int) (60 * density + 0.5f);
            addView(videoView, new RelativeLayout.LayoutParams(pixel, pixel));
            // resize this layout
            this.setLayoutParams(new RelativeLayout.LayoutParams(pixel, pixel));

        } else {
            int pixelHeight = (int) (50 * density + 0.5f);
            addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pixelHeight));
        }

        // Added after the video view, so it draws above it; it spins until onPrepared hides it,
        // and onCompletion shows it again.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        this.addView(progressBar);

        if (autoStart) {
            this.adStart();
        }
    }

    /**
     * scaledDensity also follows the user's font size setting, not only screen density.
     */
    public static float getDisplayScale(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.scaledDensity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * called when the view object is destroyed.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The listener is told first, and then stop tears down the tasks and views. The receiver
        // removal after that is a second attempt, and its exception is swallowed.
        detached = true;
        // call the listener
        if (listener != null) {
            AdResult result = new AdResult("Detached from window");
            listener.detachedFromWindow(result);
        }

        stop();

        super.onDetachedFromWindow();

        this.unregisterScreenReceiver();
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // The receiver is registered on context and holds this view; stop and detach unregister
        // it.
        screenReceiver = new ScreenStateReceiver(this);

        context.registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        try {
            // Unregistering a receiver that is null or already removed throws. Swallowing it lets
            // adStart, stop and detach all call this.
            context.unregisterReceiver(this.screenReceiver);
        } catch (Exception e) {
            // ignore error
        }
    }

    /**
     * start advertisement
     */
    public void adStart() {

        // videoView is null after stop or when no app id was given, so a stopped view cannot be
        // restarted.
        if (videoView == null) {
            return;
        }

        if (appId == null) {
            return;
        }

        // Clears the error flag from an earlier failure so that pausePlayback sends cancelled end
        // reports again.
        detached = false;
        hasError = false;
        // A second start replaces the receiver, so the first one is unregistered before.
        this.unregisterScreenReceiver();
        this.registerScreenReceiver();

        // fetch a ad.
        this.fetchAd();
    }

    private void fetchAd() {

        // The device id is loaded once per view from the "ty" preferences. If it is missing, a
        // random UUID is generated and saved with commit, so later views and launches reuse it.
        if (deviceId == null) {
            SharedPreferences sp = context.getSharedPreferences("ty", 0);
            String udid = sp.getString("ty", "");

            // when there is no ID, set a new ID.
            if (udid == "") {
                udid = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("ty", udid);
                editor.commit();
            }
            deviceId = udid;
        }

        // Uri.Builder encodes each query value, so a carrier name with spaces is encoded in the
        // URL.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");

        // Test mode overwrites carrierName for good, so later beacons also send "Simulator".
        if (this.testMode) {
            this.carrierName = "Simulator";
        }

        builder.authority("video-ads.example");
        builder.path("/v5/vdr.php");
        builder.appendQueryParameter("s", appId);
        builder.appendQueryParameter("ty", deviceId);
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", Build.VERSION.RELEASE);
        builder.appendQueryParameter("cr", carrierName);
        builder.appendQueryParameter("sv", version);
        builder.appendQueryParameter("type", adType);

        // Each call replaces fetchTask, and stop cancels only the latest one.
        fetchTask = new AdLoadTask(this);
        fetchTask.execute(new String[] { builder.toString() });
    }

    /**
     * check network status
     * 
     * @param context
     * @return true if network is available.
     */
    static boolean isNetworkAvailable(Context context) {
        // No active network gives false, and so does a network that exists but is still
        // connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnected();
    }

    /** pause video player */
    final void pausePlayback() {

        // A pause mid-clip sends an end beacon with cf=0; it is skipped after a reported failure
        // or while finished is set.
        if (!finished && !hasError) {
            this.reportEnd(true);
        }

        videoView.pause();
        // The position is saved after pausing, so a later resume seeks to where playback stopped.
        playbackPosition = videoView.getCurrentPosition();
    }

    /** resume video player */
    final void resumePlayback() {

        if (finished) {
            finished = false;
        }

        // Without a network, the view hides only when a listener exists; otherwise the method just
        // returns and the clip stays paused.
        boolean netAvailable = isNetworkAvailable(context);
        if (!netAvailable) {
            if (listener != null) {
                hasError = true;
                this.setVisibility(GONE);
                AdResult result = new AdResult("Connection error1");
                listener.failedToReceiveAd(result);
            }
            return;
        }
        // Position 0 means a fresh clip, so no seek is done.
        if (playbackPosition > 0) {
            videoView.seekTo(playbackPosition);
        }

        try {
            videoView.start();
        } catch (Exception e) {
            // call the listener
            if (listener != null) {
                hasError = true;
                this.setVisibility(GONE);
                AdResult result = new AdResult("Player error");
                listener.failedToReceiveAd(result);
            }
        }
    }

    public void onPrepared(MediaPlayer mp) {

        // mp is unused, which lets onWindowVisibilityChanged call this with null. A clip that
        // finishes preparing while the window is hidden is paused at once.
        if (visible) {
            this.progressBar.setVisibility(INVISIBLE);
            this.resumePlayback();
            // if the video starts from the beginning.
            if (this.playbackPosition == 0) {
                handler.postDelayed(retryRunnable, 1000L);
            }
        } else {
            this.pausePlayback();
        }
    }

    /* MediaPlayer.OnCompletionListener implementation */

    /** send the end event when it finish playback. */
    public void onCompletion(MediaPlayer mp) {
        // The end beacon, carrying cf=1, goes out before stopPlayback, while getCurrentPosition
        // still gives the played time.
        this.progressBar.setVisibility(VISIBLE);
        this.reportEnd(false);

        this.playbackPosition = 0;
        videoView.stopPlayback();

        // With 3 ads and adIndex 1, 3 > 2, so index 2 plays next. At index 2, 3 > 3 fails, so the
        // index returns to 0 and a new ad list is fetched.
        if (this.ads.size() > this.adIndex + 1) {
            // continue to play
            adIndex++;

            // The square view uses squareMovieUrl and the banner uses bannerMovieUrl from the same
            // entry.
            if (!bannerMode) {
                currentMovieUrl = (String) ((HashMap) ads.get(adIndex)).get("squareMovieUrl");
            } else {
                currentMovieUrl = (String) ((HashMap) ads.get(adIndex)).get("bannerMovieUrl");
            }

            boolean networkAvailable = isNetworkAvailable(context);

            if (!networkAvailable) {
                if (listener != null) {
                    hasError = true;
                    this.setVisibility(GONE);
                    AdResult result = new AdResult("Connection error2");
                    listener.failedToReceiveAd(result);
                }
                return;
            }
            videoView.setVideoURI(null);
            videoView.setVideoURI(Uri.parse(currentMovieUrl));
        } else {
            adIndex = 0;
            // Drops any touch handler set for the finished list before the next fetch.
            videoView.setOnTouchListener(null);
            this.fetchAd();
        }
    }

    /** notify when there is an error */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // call the listener
        if (listener != null) {
            hasError = true;
            this.setVisibility(GONE);
            AdResult result = new AdResult("Connection error3");
            listener.failedToReceiveAd(result);
        }

        // Returning false leaves the error unhandled, so VideoView continues with its own error
        // handling after this.
        return false;
    }

    /**
     * Sends the start beacon for the entry at adIndex; nothing is sent while ads is null.
     */
    void sendStartEvent() {
        String endUrl = null;
        String encodedCarrierName = null;
        try {
            if (this.ads == null) {
                return;
            }
            // endUrl is stored URL-encoded and decoded here. Only the carrier is encoded, because
            // String.format inserts every value exactly as it is.
            endUrl = URLDecoder.decode((String) ((HashMap) this.ads.get(adIndex)).get("endUrl"), "UTF-8");
            encodedCarrierName = URLEncoder.encode(carrierName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String adId = "";
        if (bannerMode) {
            adId = (String) ((HashMap) ads.get(adIndex)).get("bannerId");
        } else {
            adId = (String) ((HashMap) ads.get(adIndex)).get("squareId");
        }
        // The URL is endUrl plus startPath, followed by the transaction, app, device, campaign and
        // ad ids.
        String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&lb=%s", endUrl,
                ((HashMap) ads.get(adIndex)).get("startPath"), ((HashMap) ads.get(adIndex)).get("transactionId"),
                this.appId, deviceId, ((HashMap) ads.get(adIndex)).get("campaignId"), adId, "Android",
                Build.VERSION.RELEASE, encodedCarrierName, null);

        // The URL goes with the tag "start"; the end and click beacons use "end" and "click".
        trackingTask = new ClickBeaconTask(this);
        trackingTask.execute(new String[] { path, "start" });
    }

    /**
     * Send the ad server a notification when video finishes or is paused.
     * 
     * @param cancelled
     */
    private void reportEnd(boolean cancelled) {
        // cf is 1 for a clip that played to its end and 0 for a cancelled one. The played time
        // keeps whole tenths: 7890 ms gives "7" + "." + "8", so pt=7.8.
        int fin = 0;
        if (!cancelled) {
            fin = 1;
        }

        // calculate played seconds
        this.playedSeconds = Float.parseFloat((this.videoView.getCurrentPosition() / 1000) + "."
                + ((this.videoView.getCurrentPosition() / 100) % 10));
        String endUrl = null;
        String encodedCarrierName = null;
        try {
            // This check comes after playedSeconds is updated, so the field changes even when no
            // beacon is sent.
            if (this.ads == null) {
                return;
            }
            endUrl = URLDecoder.decode((String) ((HashMap) this.ads.get(adIndex)).get("endUrl"), "UTF-8");
            encodedCarrierName = URLEncoder.encode(carrierName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String adId = "";
        if (bannerMode) {
            adId = (String) ((HashMap) ads.get(adIndex)).get("bannerId");
        } else {
            adId = (String) ((HashMap) ads.get(adIndex)).get("squareId");
        }
        // Same fields as the start beacon, but with endPath, plus cf and pt formatted to one
        // decimal.
        String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&lb=%s&cf=%d&pt=%.1f", endUrl,
                ((HashMap) ads.get(adIndex)).get("endPath"), ((HashMap) ads.get(adIndex)).get("transactionId"),
                this.appId, deviceId, ((HashMap) ads.get(adIndex)).get("campaignId"), adId, "Android",
                Build.VERSION.RELEASE, encodedCarrierName, null, fin, this.playedSeconds);
        trackingTask = new ClickBeaconTask(this);
        trackingTask.execute(new String[] { path, "end" });
    }

    /**
     * Builds the end URL without sending it. It needs ads to be loaded, always uses cf=0, and
     * keeps tenths of a second, e.g. 12345 ms is sent as pt=12.3.
     */
    final String getEndUrl() {
        // calculate played seconds
        this.playedSeconds = Float.parseFloat((this.videoView.getCurrentPosition() / 1000) + "."
                + ((this.videoView.getCurrentPosition() / 100) % 10));
        String endUrl = null;
        String encodedCarrierName = null;
        try {
            endUrl = URLDecoder.decode((String) ((HashMap) this.ads.get(adIndex)).get("endUrl"), "UTF-8");
            encodedCarrierName = URLEncoder.encode(carrierName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String adId = "";
        if (bannerMode) {
            adId = (String) ((HashMap) ads.get(adIndex)).get("bannerId");
        } else {
            adId = (String) ((HashMap) ads.get(adIndex)).get("squareId");
        }
        String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&lb=%s&cf=%d&pt=%.1f", endUrl,
                ((HashMap) ads.get(adIndex)).get("endPath"), ((HashMap) ads.get(adIndex)).get("transactionId"),
                this.appId, deviceId, ((HashMap) ads.get(adIndex)).get("campaignId"), adId, "Android",
                Build.VERSION.RELEASE, encodedCarrierName, null, 0, this.playedSeconds);

        return path;
    }

    /**
     * Sends the click beacon for the current entry using clickPath; ads must already be loaded.
     */
    void sendClickEvent() {
        String endUrl = null;
        String encodedCarrierName = null;
        try {
            endUrl = URLDecoder.decode((String) ((HashMap) this.ads.get(adIndex)).get("endUrl"), "UTF-8");
            encodedCarrierName = URLEncoder.encode(carrierName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String adId = "";
        if (bannerMode) {
            adId = (String) ((HashMap) ads.get(adIndex)).get("bannerId");
        } else {
            adId = (String) ((HashMap) ads.get(adIndex)).get("squareId");
        }
        String path = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&lb=%s", endUrl,
                ((HashMap) ads.get(adIndex)).get("clickPath"), ((HashMap) ads.get(adIndex)).get("transactionId"),
                this.appId, deviceId, ((HashMap) ads.get(adIndex)).get("campaignId"), adId, "Android",
                Build.VERSION.RELEASE, encodedCarrierName, null);
        trackingTask = new ClickBeaconTask(this);
        trackingTask.execute(new String[] { path, "click" });
    }

    /**
     * stops the video playback when the window is no longer visible.
     * 
     * @param visibility
     *            the status of the screen.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (videoView == null) {
            return;
        }

        if (visibility == View.VISIBLE) {
            hidden = false;
            visible = true;
            // A saved position resumes here. A clip prepared while hidden waits at 0 with its
            // duration known (-1 before it is prepared), and starts as onPrepared starts it.
            if (this.playbackPosition > 0) {
                this.resumePlayback();
            } else if (videoView.getDuration() > 0) {
                this.onPrepared(null);
            }
        } else {
            // Pausing first sends the cancelled end report while the clip position is still
            // current. Then visible turns false, so a prepare that finishes later pauses instead
            // of playing.
            this.pausePlayback();
            visible = false;
        }
    }

    /**
     * Destroy its video view on memory
     */
    public void stop() {
        detached = true;

        // cancel(true) may interrupt a running task; a task that has already finished is
        // unaffected.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        if (trackingTask != null) {
            trackingTask.cancel(true);
        }

        if (videoView != null) {
            videoView.stopPlayback();
            // With videoView null, adStart and onWindowVisibilityChanged return early from now on.
            videoView = null;
        }

        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }

        // Removes the video view and progress bar from the layout.
        this.removeAllViews();

        this.unregisterScreenReceiver();

        this.setVisibility(GONE);
    }

}
