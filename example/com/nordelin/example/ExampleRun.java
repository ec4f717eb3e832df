/*
 * Drives ExampleActivity through one ad cycle against the AdServer. It shows the activity, waits
 * for the banner to load, fires the first clip's prepared and completion callbacks by hand, and
 * prints the clip URI before and after. Each wait sleeps and runs the main looper in steps, so
 * both the view's background requests and its posted tasks get time. The server is stopped in
 * finally, so it is freed even when a step fails.
 */
package com.nordelin.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import com.nordelin.ad.AdView;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs ExampleActivity under Robolectric, the host here, against the stand-in ad server, plays the
 * part of the device's media player for the first clip, and prints the requests that the stand-in
 * received. Not a test: the README's example command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Robolectric leaves the window hidden; show it as the system would.
            ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                    "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
            // Gives the AdView time to fetch its ads and set the first clip before the view tree
            // is read.
            idle(3000);

            // The content frame's first child is the LinearLayout from onCreate, whose first child
            // is the AdView, whose first child is its VideoView.
            ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            AdView adView = (AdView) layout.getChildAt(0);
            VideoView video = (VideoView) adView.getChildAt(0);
            ShadowVideoView player = shadowOf(video);
            System.out.println("playing: " + player.getVideoURIString());
            // Robolectric never prepares media itself; calling the listener starts the clip, and
            // the two seconds after it cover the one-second delay before the start beacon.
            player.getOnPreparedListener().onPrepared(null);
            idle(2000);
            // Completion reports the end and moves to the next row's clip, which is what the
            // second print shows.
            player.getOnCompletionListener().onCompletion(null);
            idle(1000);
            System.out.println("next: " + player.getVideoURIString());

            System.out.println("the stand-in received:");
            for (String request : server.requests()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs in 100 ms slices, so a millis that is not a multiple of 100 rounds up: idle(250) runs
     * three slices, 300 ms in all.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
