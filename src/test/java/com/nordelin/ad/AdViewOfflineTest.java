package com.nordelin.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewOfflineTest {

    @Test
    public void offlineStartHidesTheViewAndReportsTheConnectionError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<String> failures = new ArrayList<>();
        AdView view = new AdView(activity, "app", false);
        view.setAdListener(new AdListener() {
            public void adLoadSucceeded(AdResult adResult) { }
            public void failedToReceiveAd(AdResult adResult) { failures.add(adResult.getMessage()); }
            public void adDidTap(AdResult adResult) { }
            public void detachedFromWindow(AdResult adResult) { }
        });
        activity.setContentView(view);
        view.adStart();

        for (int i = 0; i < 500 && failures.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Connection error4"), failures);
        assertEquals(View.GONE, view.getVisibility());
    }
}
