/*
 * Tests AdView's load, playback and tap paths against the AdServer, with a shared Host recording
 * each listener call as text. For app id demo, the server holds campaigns 101 to 104. The tests
 * check which rows the view keeps, which clip it plays, and which load, start, end and click
 * requests reach the server. VideoView callbacks are fired by hand because Robolectric plays no
 * media, and each test waits on the request log or on host.calls because the view sends its
 * requests in the background.
 */
package com.nordelin.ad;

import static com.nordelin.ad.Host.await;
import static com.nordelin.ad.Host.on;
import static com.nordelin.ad.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private AdServer server;
    private Activity activity;
    /**
     * One listener per test instance; its calls list starts empty for each test.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Host.shownActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Makes the view the activity's whole content and starts the load, then returns before the
     * load finishes.
     */
    private AdView start(String appId, boolean iconMode) {
        AdView view = new AdView(activity, appId, iconMode, true);
        view.setAdListener(host);
        activity.setContentView(view);
        view.adStart();
        return view;
    }

    /**
     * Waits for the success callback, so view.ads and the first clip are set afterwards; a failed
     * load makes await time out after ten seconds.
     */
    private AdView load(boolean iconMode) throws Exception {
        AdView view = start("demo", iconMode);
        await(() -> host.calls.contains("adLoadSucceeded:Ad load"));
        return view;
    }

    /**
     * Loaded rows are HashMaps keyed by field name, so each campaignId is read with a cast.
     */
    private static List<String> campaigns(AdView view) {
        List<String> ids = new ArrayList<>();
        for (Object ad : view.ads) {
            ids.add((String) ((HashMap) ad).get("campaignId"));
        }
        return ids;
    }

    private static ShadowVideoView video(AdView view) {
        return shadowOf(view.videoView);
    }

    /**
     * Waits for at least count requests on the path, then returns all of them, so the list can be
     * longer than count.
     */
    private List<String> awaitRequests(String path, int count) throws Exception {
        await(() -> on(server.requests(), path).size() >= count);
        return on(server.requests(), path);
    }

    @Test
    public void offlineStartHidesTheViewAndReportsTheConnectionError() throws Exception {
        // Clearing the active network before adStart makes the failure come from the connectivity
        // check.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AdView view = start("demo", false);

        await(() -> !host.calls.isEmpty());
        assertEquals(List.of("failedToReceiveAd:Connection error4"), host.calls);
        // A failed load hides the view with GONE, so it takes no layout space.
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void bannerLoadPlaysTheFirstRowsBannerMovie() throws Exception {
        AdView view = load(false);

        // The first kept row is 101, so its banner movie plays first.
        assertEquals("http://assets.example/banner1.mp4", video(view).getVideoURIString());
        // 104 is shown only where its package is installed.
        assertEquals(List.of("101", "102", "103"), campaigns(view));
        String fetch = on(server.requests(), "/v5/vdr.php").get(0);
        assertTrue(fetch, fetch.contains("s=demo") && fetch.contains("cr=Simulator") && fetch.endsWith("type=banner"));
    }

    @Test
    public void iconModeKeepsSquareCampaignsOnly() throws Exception {
        AdView view = load(true);

        // 101 (full video) and 102 (banner only) have no square movie; 104 needs its package.
        assertEquals(List.of("103"), campaigns(view));
        assertEquals(List.of("adLoadSucceeded:Ad load"), host.calls);
        assertEquals(View.VISIBLE, view.getVisibility());
        // With only row 103 left, its square movie is played rather than a banner movie.
        assertEquals("http://assets.example/square3.mp4", video(view).getVideoURIString());
        // Icon mode is also sent on the load request, as type=icon.
        assertTrue(on(server.requests(), "/v5/vdr.php").get(0).endsWith("type=icon"));
    }

    @Test
    public void anInstalledPackageSkipsRowsTargetedAtNewUsersAndKeepsRowsForItsUsers() throws Exception {
        // Installing the package changes both package rules: 103, a row for new users, drops out,
        // and 104, a row for its users, is kept.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);

        assertEquals(List.of("101", "102", "104"), campaigns(load(false)));
    }

    @Test
    public void loadFailuresHideTheViewAndReportTheReason() throws Exception {
        // The cases differ only in the app id or in the server being gone, and each one gives its
        // own failure message.
        AdView empty = start("empty", false);
        await(() -> host.calls.contains("failedToReceiveAd:There are no ads"));
        assertEquals(View.GONE, empty.getVisibility());

        AdView unknown = start("unknown", false);
        await(() -> host.calls.contains("failedToReceiveAd:Application id not available"));
        assertEquals(View.GONE, unknown.getVisibility());

        // With the server stopped, the third load gets no reply at all.
        server.stop();
        AdView unreachable = start("demo", false);
        await(() -> host.calls.contains("failedToReceiveAd:Network error"));
        assertEquals(View.GONE, unreachable.getVisibility());
        // None of the three views reported success.
        assertFalse(host.calls.contains("adLoadSucceeded:Ad load"));
    }

    @Test
    public void aClipPreparedWhileVisibleSendsItsStartBeaconOneSecondLater() throws Exception {
        AdView view = load(false);
        // A clip prepared while the window shows starts playing at once.
        video(view).getOnPreparedListener().onPrepared(null);
        assertTrue(view.videoView.isPlaying());

        // 999 ms of looper time is one short of the delay, and the 200 ms real sleep gives an
        // early request time to arrive, so the empty list shows nothing was sent early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(200);
        assertEquals(List.of(), on(server.requests(), "/v5/start.php"));

        // The last millisecond brings the looper clock to one second, which runs the delayed start
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String start = awaitRequests("/v5/start.php", 1).get(0);
        // The banner beacon names ad b1 of campaign 101, where the full screen's beacons name f1.
        assertTrue(start, start.startsWith("/v5/start.php?t=T1&s=demo&ty=" + view.deviceId + "&c=101&a=b1&dt=Android"));
    }

    @Test
    public void completionReportsTheEndAndPlaysTheNextRowThenFetchesAgain() throws Exception {
        AdView view = load(false);
        // Completion with no prepare still reports a full play: cf=1 with pt=0.0.
        video(view).getOnCompletionListener().onCompletion(null);

        String end = awaitRequests("/v5/end.php", 1).get(0);
        assertTrue(end, end.contains("&c=101&a=b1&") && end.contains("&cf=1&pt=0.0"));
        assertEquals("http://assets.example/banner2.mp4", video(view).getVideoURIString());

        // Finishing rows 102 and 103 uses up all three rows, which makes the view fetch again.
        video(view).getOnCompletionListener().onCompletion(null);
        video(view).getOnCompletionListener().onCompletion(null);
        // A second load request shows the refetch; host.calls reaching two shows its success
        // callback arrived as well.
        awaitRequests("/v5/vdr.php", 2);
        assertEquals(3, awaitRequests("/v5/end.php", 3).size());
        await(() -> host.calls.size() == 2);
        // After the refetch, playback is back at the first row.
        assertEquals(0, view.adIndex);
        // The third end belongs to 103, the last row before the wrap.
        assertTrue(awaitRequests("/v5/end.php", 3).get(2).contains("&c=103&"));
    }

    @Test
    public void hidingTheWindowReportsACancelledEndAndAClipPreparedMeanwhilePlaysWhenItShows() throws Exception {
        AdView view = load(false);
        // Hiding the window with a clip loaded counts as abandoning it, so an end with cf=0 is
        // sent.
        view.dispatchWindowVisibilityChanged(View.GONE);

        String end = awaitRequests("/v5/end.php", 1).get(0);
        assertTrue(end, end.contains("&c=101&") && end.contains("&cf=0&"));

        // A clip prepared while the window is hidden stays paused instead of starting.
        video(view).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.PAUSE, video(view).getCurrentVideoState());
        video(view).setDuration(5000);
        // Showing the window again starts the paused clip.
        view.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(view.videoView.isPlaying());
    }

    @Test
    public void aLoadThatRunsOnceTheViewIsDetachedChangesNothing() throws Exception {
        AdView view = load(false);
        // Setting detached directly and then calling refreshAd runs a load that finds the view
        // detached.
        view.detached = true;
        view.refreshAd();

        // A real sleep plus a looper drain gives the load, and any callback it posted, time to
        // run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("adLoadSucceeded:Ad load"), host.calls);
        // Still one load request, so the detached refresh sent none.
        assertEquals(1, on(server.requests(), "/v5/vdr.php").size());
    }

    @Test
    public void theScreenTurningOffPausesAndTurningOnResumes() throws Exception {
        AdView view = load(false);
        video(view).getOnPreparedListener().onPrepared(null);

        // The view's ScreenStateReceiver handles this broadcast once the main looper is drained.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, video(view).getCurrentVideoState());
        // Pausing for the screen also reports the end, in its cancelled form.
        assertTrue(awaitRequests("/v5/end.php", 1).get(0).contains("&cf=0&"));

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on resumes the same clip.
        assertTrue(view.videoView.isPlaying());
    }

    @Test
    public void aTapOnAFullVideoCampaignSendsTheClickAndOpensTheAdScreen() throws Exception {
        AdView view = load(false);
        // 101 is a full-video campaign, so a tap sends the click beacon and opens AdActivity
        // instead of a browser.
        tap(view.videoView);

        assertTrue(host.calls.contains("adDidTap:on touch"));
        String click = awaitRequests("/v5/click.php", 1).get(0);
        assertTrue(click, click.contains("t=T1&s=demo") && click.contains("&c=101&a=b1&"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // The whole row travels as a serializable HashMap extra, with the device id and a
        // ready-made banner end URL beside it.
        assertEquals("101", ((HashMap) intent.getSerializableExtra("arrayList")).get("campaignId"));
        assertEquals(view.deviceId, intent.getStringExtra("udid"));
        String bannerEnd = intent.getStringExtra("bannerBeaconEndUrl");
        // The banner end URL handed over is already in its cancelled form, for AdActivity to send
        // when the user leaves.
        assertTrue(bannerEnd, bannerEnd.startsWith("https://video-ads.example/v5/end.php?t=T1&s=demo")
                && bannerEnd.contains("&cf=0&"));
        // The click marks the clip finished, so the pause that follows reports no second end.
        view.dispatchWindowVisibilityChanged(View.GONE);
        // The sleep lets any end request arrive before the empty check.
        Thread.sleep(200);
        assertEquals(List.of(), on(server.requests(), "/v5/end.php"));
    }

    @Test
    public void aTapOnABannerCampaignOpensTheClickUrl() throws Exception {
        AdView view = load(false);
        // Completing 101 moves to row 102, a banner-only campaign, before the tap.
        video(view).getOnCompletionListener().onCompletion(null);
        tap(view.videoView);

        // A banner campaign's tap starts a VIEW intent on the click URL for ad b2, with rd=true at
        // the end.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith("https://video-ads.example/v5/click.php?t=T1&s=demo&ty=" + view.deviceId + "&c=102&a=b2&")
                && url.endsWith("&cr=Simulator&rd=true"));
        // A second tap before the window shows again is ignored.
        tap(view.videoView);
        // The first intent was already removed, so null means the second tap started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aViewFromXmlStartsByItselfAndTheDeviceIdStaysForASecondView() throws Exception {
        // The attribute-set constructor reads appid and test and starts loading by itself; no
        // adStart is called here.
        AdView fromXml = new AdView(activity, Host.attributes("com.nordelin.ad.AdView", "appid", "demo", "test", "true"));
        fromXml.setAdListener(host);
        activity.setContentView(fromXml);
        await(() -> host.calls.contains("adLoadSucceeded:Ad load"));
        assertEquals("http://assets.example/banner1.mp4", video(fromXml).getVideoURIString());
        assertTrue(on(server.requests(), "/v5/vdr.php").get(0).endsWith("type=banner"));

        // A second view, loaded the usual way, must reuse the device id of the first.
        load(false);
        List<String> fetches = awaitRequests("/v5/vdr.php", 2);
        // Extracts the ty value from the first load request.
        String deviceId = fetches.get(0).replaceAll(".*&ty=([^&]*)&.*", "$1");
        assertTrue(fetches.get(1), fetches.get(1).contains("&ty=" + deviceId + "&"));
        assertTrue(fetches.get(0), fetches.get(0).contains("cr=Simulator"));
    }

    @Test
    public void aViewFromXmlWithIconTrueIsTheIconView() throws Exception {
        // icon set to true in the attributes gives the same view as iconMode true in the
        // four-argument constructor.
        AdView fromXml = new AdView(activity,
                Host.attributes("com.nordelin.ad.AdView", "appid", "demo", "icon", "true", "test", "true"));
        fromXml.setAdListener(host);
        activity.setContentView(fromXml);
        await(() -> host.calls.contains("adLoadSucceeded:Ad load"));

        assertEquals("http://assets.example/square3.mp4", video(fromXml).getVideoURIString());
        assertTrue(on(server.requests(), "/v5/vdr.php").get(0).endsWith("type=icon"));
    }

    @Test
    public void detachingALoadedViewReportsItAndStopsTheView() throws Exception {
        AdView view = load(false);
        // Replacing the content detaches the view, which reports detachedFromWindow to the
        // listener.
        activity.setContentView(new View(activity));

        assertTrue(host.calls.contains("detachedFromWindow:Detached from window"));
        assertEquals(View.GONE, view.getVisibility());
        // Stopping removes the child views, the VideoView included.
        assertEquals(0, view.getChildCount());
        // adStart on a stopped view sends no new load request; the sleep gives one time to appear
        // if it did.
        view.adStart();
        Thread.sleep(200);
        assertEquals(1, on(server.requests(), "/v5/vdr.php").size());
    }
}
