/*
 * Tests MainWebViewClient by calling shouldOverrideUrlLoading, onPageStarted, onPageFinished and
 * onReceivedError directly with chosen URLs. Each test then checks what the WebView loaded, which
 * activity was started, which views changed and whether the decide sound played. setUp builds
 * MainActivity, takes its WebView and the client the activity installed on it, and registers the
 * decide sound. install gives the package manager a launcher activity for a package, so code that
 * looks for an app such as WhatsApp or LINE finds it. Under the WebViewClient contract, a true
 * return from shouldOverrideUrlLoading means the client handled the URL; false means the WebView
 * loads it itself.
 */
package com.dorlabex.vampire.de.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.minigame.MinigameChallenge;
import com.dorlabex.vampire.de.droid.minigame.ringo.AdvertiseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Link routing and the page's life, as the WebView and the page call them. */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewClientTest {

    private MainActivity activity;
    private WebView webView;
    private MainWebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getWebView();
        // The client is read back from the shadow, so the tests drive the instance the activity
        // installed and not a new one.
        client = (MainWebViewClient) shadowOf(webView).getWebViewClient();
        Host.sounds(activity, "se:/decision_mypage.ogg");
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Adds an activity for the package with a MAIN/LAUNCHER filter, so a launcher lookup for that
     * package succeeds. The class name is just the package plus ".Main".
     */
    private static void install(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void ringoOpensTheMinigameOrResendsTheSavedResult() {
        // With no saved challenge, the RINGO link starts AdvertiseActivity for a result.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=RINGO"));
        Intent advertise = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AdvertiseActivity.class.getName(), advertise.getComponent().getClassName());

        // Once a challenge (id 42, score 7) is saved, the same link loads its end URL and starts
        // nothing. For id=42 that URL begins baseUrl + "r?_r=minigame_end_android&id=42&hash=".
        MinigameChallenge challenge = MinigameChallenge.fromResponseString("?id=42&c=secret12");
        challenge.setResultScore(7);
        challenge.saveTo(activity);
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=RINGO"));
        assertEquals(challenge.buildEndUrl(), lastLoaded());
        assertTrue(lastLoaded().startsWith(MainActivity.baseUrl + "r?_r=minigame_end_android&id=42&hash="));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void markerLinksAreHandledInTheApp() throws Exception {
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "OPEN_URL?https%3A%2F%2Fexample.org%2Fa%3Fb%3D1"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a?b=1", view.getDataString());

        // With neither app installed, the WhatsApp and LINE links load their _top pages. After
        // install they load the _invoke pages instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=whatsapp_versionup"));
        assertEquals(MainActivity.baseUrl + "r?_r=whatsapp_top", lastLoaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "LINE_PROC"));
        assertEquals(MainActivity.baseUrl + "r?_r=line_top", lastLoaded());
        install("com.whatsapp");
        install("jp.naver.line.android");
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=whatsapp_versionup"));
        assertEquals(MainActivity.baseUrl + "r?_r=whatsapp_invoke", lastLoaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "LINE_PROC"));
        assertEquals(MainActivity.baseUrl + "r?_r=line_invoke", lastLoaded());

        // The scheme is upper case here and still routes to LINE's SplashActivity, so the match
        // must ignore case.
        assertTrue(client.shouldOverrideUrlLoading(webView, "LINE://msg/text/hello"));
        assertEquals("jp.naver.line.android.activity.SplashActivity", nextStarted().getComponent().getClassName());

        // GOTOTOP loads the bare baseUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?GOTOTOP"));
        assertEquals(MainActivity.baseUrl, lastLoaded());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.org", mail.getDataString());
        // checkActivities(true) makes startActivity throw when nothing can handle the intent. The
        // client must still return true, dropping the mail link without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("with no mail app the link is dropped", client.shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        // None of the links handled in this test played the decide sound.
        assertFalse(Host.played(activity, "/decision_mypage.ogg"));
    }

    @Test
    public void trackerLinksAndOrdinaryLinks() throws Exception {
        // The clock moves 2 s so the decide sound may play on the first link that loads a page.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        String before = lastLoaded();
        // The offer-wall link is handled and loads nothing.
        assertTrue("the offer wall opens", client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "opentapjoypage"));
        assertEquals(before, lastLoaded());
        // tapjoy_disable becomes tapjoy_enter, and the _p=views parameter is kept.
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_p=views&_r=tapjoy_disable"));
        assertEquals(MainActivity.baseUrl + "r?_p=views&_r=tapjoy_enter", lastLoaded());
        // A link with tapjoy_ppe returns false, so the WebView loads it, and the decide sound
        // plays.
        assertFalse("the engagement is reported and the page loads",
                client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=top&tapjoy_ppe=1"));
        assertTrue(Host.played(activity, "/decision_mypage.ogg"));

        // BGM is registered and started so assertBgmStops can show that the vungle link stopped
        // it.
        Host.sounds(activity, "bgm:/title.ogg");
        activity.getSoundManager().updateBGM("/title.ogg");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=openvungle"));
        assertTrue(Host.played(activity, "/decision_mypage.ogg"));
        Host.assertBgmStops();

        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        // Finishing the sound-load page first makes the next link count as leaving it. Leaving for
        // the bare top plays nothing, while a my_page link afterwards plays the decide sound.
        client.onPageFinished(webView, MainActivity.soundLoadUrl);
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl));
        assertFalse("leaving the sound page for the top plays no sound", Host.played(activity, "/decision_mypage.ogg"));
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=my_page"));
        assertTrue(Host.played(activity, "/decision_mypage.ogg"));
    }

    @Test
    public void pageStartShowsProgressAndTheMovieMarkerOpensTheMovie() {
        // An ordinary page start shows the progress bar, hides the screen and starts no activity.
        client.onPageStarted(webView, MainActivity.baseUrl + "r?_r=top", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.screen).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // MOVIE=ON in the started URL blanks the WebView and starts MovieActivity for a result.
        client.onPageStarted(webView, MainActivity.baseUrl + "r?_r=prologue&MOVIE=ON", null);
        assertEquals("about:blank", lastLoaded());
        assertEquals(MovieActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pageFinishSetsTheAdBannerAsksThePageAndDropsAFinishedChallenge() {
        View header = activity.findViewById(R.id.header);
        WebView ad = (WebView) header.findViewWithTag("advWebView");
        client.onPageStarted(webView, MainActivity.baseUrl + "r?_r=my_page", null);
        // After my_page finishes, the header is gone, the ad view is blanked, and the page is
        // asked through a javascript: URL whether a Tapjoy message is shown.
        client.onPageFinished(webView, MainActivity.baseUrl + "r?_r=my_page");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, header.getVisibility());
        assertEquals("about:blank", shadowOf(ad).getLastLoadedUrl());
        assertEquals("javascript:jsifTapjoy.procTapjoyEvent(willTapjoyMsgBeShown())", lastLoaded());
        assertNotNull(shadowOf(webView).getJavascriptInterface("jsifTapjoy"));

        // After shop_item_top finishes, the header is shown and the ad view loads the advs page.
        client.onPageFinished(webView, MainActivity.baseUrl + "r?_r=shop_item_top");
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(MainActivity.baseUrl + "r?_r=advs", shadowOf(ad).getLastLoadedUrl());

        Object jsif = shadowOf(webView).getJavascriptInterface("jsif");
        assertNotNull(jsif);
        ((JavaScriptInterface) jsif).setValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        ((JavaScriptInterface) jsif).setValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, header.getVisibility());

        install("com.whatsapp");
        ((JavaScriptInterface) jsif).procApp("com.whatsapp,jp.naver.line.android,com.whatsapp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:procApp('1,0,1')", lastLoaded());

        // A saved challenge for id 3 is cleared when the minigame_result page for id 3 finishes.
        MinigameChallenge.fromResponseString("?id=3&c=abcdefgh").saveTo(activity);
        client.onPageFinished(webView, MainActivity.baseUrl + "r?_r=minigame_result&id=3");
        assertNull(MinigameChallenge.load(activity));
    }

    @Test
    public void aLoadErrorStopsTheBgmAndShowsAnErrorPage() throws Exception {
        Host.sounds(activity, "bgm:/title.ogg");
        activity.getSoundManager().updateBGM("/title.ogg");
        client.onPageStarted(webView, MainActivity.baseUrl + "r?_r=top", null);
        // A load error on an ordinary page shows the timeout asset, hides progress and stops the
        // BGM. An error on the minigame_end_android URL shows the minigame error asset instead.
        client.onReceivedError(webView, WebViewClientError.HOST_LOOKUP, "no host", MainActivity.baseUrl + "r?_r=top");
        assertEquals("file:///android_asset/browser_timeout.html", lastLoaded());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        Host.assertBgmStops();

        client.onReceivedError(webView, WebViewClientError.HOST_LOOKUP, "no host", MainActivity.baseUrl + "r?_r=minigame_end_android&id=1&hash=00");
        assertEquals("file:///android_asset/minigame_error.html", lastLoaded());
    }

    /**
     * Holds the error code passed to onReceivedError, read from WebViewClient.ERROR_HOST_LOOKUP.
     */
    private static final class WebViewClientError {
        static final int HOST_LOOKUP = android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
    }
}
