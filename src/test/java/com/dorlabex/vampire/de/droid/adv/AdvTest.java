/*
 * Tests the header's ad WebView and AdvManager. The banner is resumed with resetInterval and
 * paused with stopInterval along with the activity; reloadAdv and unloadAdv load the advs page or
 * about:blank; external links open a browser. The counting test uses the advManager JavaScript
 * interface and a SharedPreferences file keyed by the base URL's hash: the first impression asks
 * the server (advs_init) and zeroes both counts, later counts build up across AdvManager
 * instances, and they are posted as advs_post once more than a day has passed since lastPost.
 */
package com.dorlabex.vampire.de.droid.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.Host;
import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import standin.GameServer;

/** The header's ad banner and the view and click counts the ad page reports. */
@RunWith(RobolectricTestRunner.class)
public class AdvTest {

    private GameServer server;
    private ActivityController<MainActivity> controller;
    private WebView ad;

    @Before
    public void setUp() throws Exception {
        Host.device();
        server = Host.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The banner is found inside the header view by its advWebView tag.
        ad = (WebView) controller.get().findViewById(R.id.header).findViewWithTag("advWebView");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theBannerFollowsTheActivityAndItsLinksOpenTheBrowser() {
        // setup() resumes the activity, which resumes the banner and calls resetInterval.
        assertTrue(shadowOf(ad).wasOnResumeCalled());
        assertEquals("javascript:resetInterval()", shadowOf(ad).getLastLoadedUrl());
        controller.pause();
        assertTrue(shadowOf(ad).wasOnPauseCalled());
        assertEquals("javascript:stopInterval()", shadowOf(ad).getLastLoadedUrl());

        AdvManager manager = controller.get().getAdvManager();
        manager.reloadAdv();
        assertEquals(MainActivity.baseUrl + "r?_r=advs", shadowOf(ad).getLastLoadedUrl());
        manager.unloadAdv();
        assertEquals("about:blank", shadowOf(ad).getLastLoadedUrl());

        AdvWebViewClient client = (AdvWebViewClient) shadowOf(ad).getWebViewClient();
        // An external link is handled (true) by starting ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK;
        // about:blank stays in the banner (false).
        assertTrue(client.shouldOverrideUrlLoading(ad, "https://example.org/campaign"));
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/campaign", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(client.shouldOverrideUrlLoading(ad, "about:blank"));
    }

    @Test
    public void countsStartFromTheServerArePostedDailyAndSurviveARestart() throws Exception {
        AdvManager page = (AdvManager) shadowOf(ad).getJavascriptInterface("advManager");
        // The file name adds baseUrl's hashCode, so each server base URL keeps its own counts.
        SharedPreferences prefs = controller.get().getSharedPreferences(
                "AdvStorage" + MainActivity.baseUrl.hashCode(), Context.MODE_PRIVATE);

        page.incrementClicks("7");
        assertFalse("clicks before the counts are known are dropped", prefs.contains("clicks7"));

        page.incrementImps("7");
        // imps7 becomes 0, not 1: the init reply sets the counts and the impression that caused it
        // is not counted.
        Host.waitFor(() -> prefs.getLong("imps7", -1) == 0, 10);
        Map<String, String> init = last("advs_init");
        assertEquals("vampiredroid", init.get("token"));
        assertEquals(MainActivity.getUuid(), init.get("uuid"));
        assertEquals("7", init.get("id"));
        assertEquals(0, prefs.getLong("clicks7", -1));

        page.incrementImps("7");
        page.incrementClicks("7");
        assertEquals(1, prefs.getLong("imps7", -1));
        assertEquals(1, prefs.getLong("clicks7", -1));

        // A fresh AdvManager reads the same preferences, so imps7 goes from 1 to 2.
        AdvManager restarted = new AdvManager();
        restarted.incrementImps("7");
        assertEquals("the counts survive a restart", 2, prefs.getLong("imps7", -1));
        assertEquals(0, count("advs_post"));

        // 86400001 ms is one day plus one millisecond, so lastPost7 is just past the one-day mark
        // and the next impression posts imps 3 and clicks 1.
        long dayAgo = new java.util.Date().getTime() - 86400001L;
        prefs.edit().putLong("lastPost7", dayAgo).commit();
        restarted.incrementImps("7");
        Host.waitFor(() -> count("advs_post") == 1, 10);
        Map<String, String> post = last("advs_post");
        assertEquals("3", post.get("imps"));
        assertEquals("1", post.get("clicks"));
        // Waits until lastPost7 holds the new post time, which is later than now minus one
        // millisecond.
        Host.waitFor(() -> prefs.getLong("lastPost7", 0) > dayAgo + 86400000L, 10);
        // The fourth impression is counted but does not post again within the day.
        restarted.incrementImps("7");
        assertEquals("posted once a day", 1, count("advs_post"));
        assertEquals(4, prefs.getLong("imps7", -1));
    }

    private long count(String page) {
        return server.received().stream().filter(p -> page.equals(p.get("_r"))).count();
    }

    /**
     * Scans from the newest request back, so the latest matching post is returned.
     */
    private Map<String, String> last(String page) {
        List<Map<String, String>> received = server.received();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (page.equals(received.get(i).get("_r"))) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + page + " in " + received);
    }
}
