/*
 * Tests AdActivity by opening it with the exact intent that a tap on a full-video banner produces,
 * then checking what it shows, the dialogs it raises, and the end and click requests that reach
 * the AdServer. setUp loads a real AdView, taps it and keeps the started intent, so every test
 * here depends on AdView's tap path working first. Helpers find views by type or label. Where it
 * can, each test waits on the server's request log rather than on fixed sleeps.
 */
package com.nordelin.ad;

import static com.nordelin.ad.Host.await;
import static com.nordelin.ad.Host.on;
import static com.nordelin.ad.Host.tap;
import static com.nordelin.ad.Host.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private AdServer server;
    /**
     * The intent that the tapped banner started; launch reuses it, so every screen in a test gets
     * the same campaign row and device id.
     */
    private Intent intent;

    /** Opens the ad screen as a tap on the demo app's full-video banner does. */
    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        Activity host = Host.shownActivity();
        AdView view = new AdView(host, "demo", false, true);
        host.setContentView(view);
        view.adStart();
        // The tap opens the ad screen only once the loaded rows, with full-video campaign 101
        // first, are in place.
        await(() -> view.ads != null);
        tap(view.videoView);
        // Peek leaves the intent queued; getNextStartedActivity then removes it, so later checks
        // of started activities begin from empty.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        intent = shadowOf(host).getNextStartedActivity();
        // lastTimestamp is static and survives across tests; a second tap within a second is
        // ignored in the fullscreen test, so a leftover value could swallow a first tap here.
        AdActivity.lastTimestamp = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call runs a fresh AdActivity through the full setup lifecycle with the kept intent, so
     * one test can open several screens in turn.
     */
    private AdActivity launch() {
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /**
     * The end beacons only, in arrival order, from the full request log shared by all screens in
     * the test.
     */
    private List<String> ends() {
        return on(server.requests(), "/v5/end.php");
    }

    /**
     * Buttons are TextViews, so their labels appear in the list too, which is why the install
     * label shows up twice.
     */
    private static List<String> texts(Activity activity) {
        return views(activity.getWindow().getDecorView(), TextView.class).stream()
                .map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    /**
     * Picks by label and position because the screen shows the same label on more than one button;
     * fewer matches than index + 1 throws IndexOutOfBoundsException.
     */
    private static Button button(Activity activity, String text, int index) {
        return views(activity.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals(text)).collect(Collectors.toList()).get(index);
    }

    private static ShadowVideoView video(AdActivity activity) {
        return shadowOf(activity.videoView);
    }

    /**
     * Drains the main looper after the click, so work the click posted, such as finishing, has run
     * before the assertions.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks for a VIEW intent on the click beacon for campaign 101, ad f1, ending with the
     * redirect flag, and that the screen is finishing; each call consumes one started intent.
     */
    private static void assertOpensTheClickUrl(Activity activity) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://video-ads.example/v5/click.php?t=T1&s=demo&ty=")
                && view.getDataString().contains("&c=101&a=f1&") && view.getDataString().endsWith("&cr=Simulator&rd=true"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreenShowsTheAdAndLoadsItsImagesFromTheService() throws Exception {
        AdActivity activity = launch();

        // The screen plays the full ad's movie, not the banner movie that the view showed.
        assertEquals("http://assets.example/full1.mp4", video(activity).getVideoURIString());
        assertEquals(List.of("Full video ad", "Demo Client", "Install now", "< アプリに戻る", "全画面表示",
                "A full-screen video campaign.", "Install now", "Ads by Movilink"), texts(activity));
        List<ImageView> images = views(activity.getWindow().getDecorView(), ImageView.class);
        // Images load in the background; waiting until every ImageView has a drawable ensures both
        // image requests finished before they are checked.
        await(() -> images.stream().allMatch(i -> i.getDrawable() != null));
        assertEquals(2, images.size());
        // containsAll ignores order and any other logged requests, such as the load and click
        // beacons from setUp.
        assertTrue(server.requests().containsAll(List.of("/playbutton.png", "/icon.png")));
    }

    @Test
    public void offlineTheScreenSaysSoAndOkCloses() {
        // With no active network, the screen treats the device as offline from the start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AdActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("インターネットに接続されていません", shadowOf(dialog).getTitle());
        // No URI was set, so an offline screen never starts loading the clip.
        assertEquals(null, video(activity).getVideoURIString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPreparedVideoStartsAndSendsItsStartBeaconOneSecondLater() throws Exception {
        AdActivity activity = launch();
        // Robolectric's player never prepares by itself, so the test calls the registered listener
        // as the player would.
        video(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // Advancing the looper clock one second runs the posted ProgressRunnable; the request is
        // sent in the background, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !on(server.requests(), "/v5/start.php").isEmpty());
        String start = on(server.requests(), "/v5/start.php").get(0);
        // The start beacon carries the tracking id, app id, the udid extra from the intent,
        // campaign 101 and full ad f1.
        assertTrue(start, start.contains("t=T1&s=demo&ty=" + intent.getStringExtra("udid") + "&c=101&a=f1&dt=Android")
                && start.endsWith("&cr=Simulator"));
    }

    @Test
    public void completionReportsTheEndAndOffersTheClickUrl() throws Exception {
        AdActivity activity = launch();
        // Completion straight after launch, with no prepare, still counts as a full play: cf=1,
        // with a play time of 0.0.
        video(activity).getOnCompletionListener().onCompletion(null);

        assertTrue(activity.endTracked);
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        await(() -> !ends().isEmpty());
        assertTrue(ends().get(0), ends().get(0).contains("&c=101&a=f1&") && ends().get(0).endsWith("&cf=1&pt=0.0"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Full video ad", shadowOf(dialog).getTitle());
        assertEquals("Install now", shadowOf(dialog).getMessage());

        // The negative button keeps the screen open for a replay; the positive one opens the click
        // URL, as the second screen below shows.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        tap(activity.playButton);
        assertEquals(View.INVISIBLE, activity.playButton.getVisibility());
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
        // Closing after the end was reported sends no second end.
        tap(button(activity, "< アプリに戻る", 0));
        // Gives a second end request time to arrive, if one were sent, before counting.
        Thread.sleep(200);
        assertEquals(1, ends().size());

        // A fresh screen from the same intent, so the positive button is tested without the replay
        // state above.
        AdActivity again = launch();
        video(again).getOnCompletionListener().onCompletion(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertOpensTheClickUrl(again);
    }

    @Test
    public void aPlayerErrorShowsThePlayButtonAndOkCloses() {
        AdActivity activity = launch();
        // Handled here, so the player calls no completion listener after it.
        assertTrue(video(activity).getOnErrorListener().onError(null, 1, 0));

        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("インターネットに接続されていません", shadowOf(dialog).getTitle());
        // OK on the player-error dialog finishes the screen, as it does on the offline one.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseButtonReportsACancelledEndAndTheOtherButtonsOpenTheClickUrl() throws Exception {
        AdActivity closed = launch();
        // Closing before completion sends the end in its cancelled form, cf=0.
        tap(button(closed, "< アプリに戻る", 0));
        assertTrue(closed.isFinishing());
        await(() -> !ends().isEmpty());
        assertTrue(ends().get(0), ends().get(0).contains("&c=101&a=f1&") && ends().get(0).contains("&cf=0&"));

        AdActivity opened = launch();
        // Index 0 and 1 are the two buttons that share the install label; both lead to the click
        // URL.
        tap(button(opened, "Install now", 0));
        assertOpensTheClickUrl(opened);

        AdActivity clickedThrough = launch();
        tap(button(clickedThrough, "Install now", 1));
        assertOpensTheClickUrl(clickedThrough);
        // Neither click-through sends an end, so the count stays at the one from the closed
        // screen.
        Thread.sleep(200);
        assertEquals(1, ends().size());
    }

    @Test
    public void fullscreenFollowsTapsTheButtonAndBack() throws Exception {
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity activity = controller.get();
        // One ACTION_DOWN event serves both back presses; onKeyDown is called directly, not
        // dispatched through the window.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        tap(activity.videoView);
        assertTrue(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // An immediate second tap is ignored; only after a full second does the next tap leave
        // fullscreen.
        tap(activity.videoView);
        assertTrue(activity.fullscreen);
        Thread.sleep(1000);
        tap(activity.videoView);
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        tap(button(activity, "全画面表示", 0));
        assertTrue(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back in fullscreen only leaves fullscreen; the next Back closes the screen and reports a
        // cancelled end.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        await(() -> !ends().isEmpty());
        assertTrue(ends().get(0), ends().get(0).contains("&cf=0&"));
    }

    @Test
    public void leavingTheAppReportsThePlaybackEndThenTheBannerEnd() throws Exception {
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        // userLeaving runs the activity's user-leave hint, as pressing Home does.
        controller.userLeaving();

        assertTrue(controller.get().isFinishing());
        // Two ends arrive: first the screen's own cancelled end, then the banner end URL handed
        // over in the intent.
        await(() -> ends().size() == 2);
        assertTrue(ends().get(0), ends().get(0).contains("&c=101&a=f1&") && ends().get(0).contains("&cf=0&"));
        // The request log holds paths only, so the host is added back to compare with the extra.
        assertEquals(intent.getStringExtra("bannerBeaconEndUrl"), "https://video-ads.example" + ends().get(1));
    }
}
