/*
 * Robolectric tests that build MainActivity and drive it through permission results, dialogs, key
 * presses, new intents, the options menu, footer and header buttons and an install broadcast. The
 * assertions read only what the activity produced: the URL its WebView last loaded, the activity
 * it started, the dialog it showed or its finishing state. The lastLoaded, footer, menu and header
 * helpers look these things up in the built view tree and the WebView's shadow. footer, menu and
 * header are package-visible because ShellTest reuses them. After a dialog button is clicked, each
 * test idles the main looper before it checks finishing, so posted work has run first.
 */
package com.dorlabex.vampire.de.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity below is built on the same prepared host.
        Host.device();
    }

    /**
     * Reads the URL the WebView's shadow last saw loaded. Use it only once the shell exists,
     * because getWebView returns null until the permission is granted (see the first test).
     */
    private static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void grantedAtThePromptBuildsTheShellAndLoadsTheSoundPage() {
        // With the permission denied at start, setup leaves the shell unbuilt, and the null
        // WebView below confirms this.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.getWebView());

        // The grant goes on the application shadow first, so the app's permission state agrees
        // with the GRANTED result passed to the callback next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric shows no prompt, so the test calls the callback directly with the user's
        // answer.
        activity.onRequestPermissionsResult(8765, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        WebView webView = activity.getWebView();
        assertEquals(MainActivity.baseUrl + "r?_r=vsnd_load", lastLoaded(activity));
        String agent = webView.getSettings().getUserAgentString();
        // Only the prefix is checked: the fixed name, the device id from getUuid, the version and
        // a trailing space. The agent itself is the failure message, so a mismatch shows the whole
        // string.
        assertTrue(agent, agent.startsWith("vampiredroid " + MainActivity.getUuid() + " 1.0.0 "));
        assertTrue(MainActivity.getUuid().startsWith("9774D56D682E549C__"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("headerController"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("soundManager"));
        // The ad WebView is found by its tag under the header, so it must keep the tag
        // "advWebView" and its own "advManager" bridge.
        WebView adView = (WebView) activity.findViewById(R.id.header).findViewWithTag("advWebView");
        assertNotNull(shadowOf(adView).getJavascriptInterface("advManager"));
        FrameLayout contents = activity.findViewById(R.id.contents);
        // The menu must be the last child of contents, so it draws above the page; the menu helper
        // below depends on the same position.
        assertTrue(contents.getChildAt(contents.getChildCount() - 1) instanceof MenuView);
    }

    @Test
    public void deniedShowsADialogThenFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(8765, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.grant_needed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work, so the looper is idled before the test checks that the
        // activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.getWebView());
    }

    @Test
    public void thePlayServicesCheckRunsOnEachResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // In this environment the check shows a dialog during setup, and the test needs that
        // dialog to prove the check runs at all.
        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull("Play services are missing here, so the check offers to get them", first);
        assertTrue(first.isShowing());
        first.dismiss();

        // Pausing and resuming must run the check again. The new dialog has to be a different
        // object and showing, so a dialog reused from the first check fails.
        controller.pause().resume();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
    }

    @Test
    public void theBackKeyAsksToQuit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A true return means the back key was consumed and did not finish the activity straight
        // away.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.finish_app), shadowOf(dialog).getMessage().toString());

        // The negative button keeps the activity. A second back press shows a fresh dialog, and
        // its positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewIntentLoadsAppUrlsOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String page = MainActivity.baseUrl + "r?_r=oshirase_top";
        controller.newIntent(new Intent().putExtra("url", page));
        assertEquals(page, lastLoaded(activity));

        // Both URLs lie outside baseUrl, and the last loaded URL stays the earlier page. The
        // localhost URL keeps the same path and query, so the match must depend on the base and
        // not on the path.
        controller.newIntent(new Intent().putExtra("url", "http://localhost:1/r?_r=oshirase_top"));
        controller.newIntent(new Intent().putExtra("url", "https://example.org/"));
        assertEquals(page, lastLoaded(activity));
    }

    @Test
    public void theOptionsMenuOpensTheSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null menu is passed, so the method must not touch its argument. It still returns true
        // and starts SettingActivity.
        assertTrue(activity.onPrepareOptionsMenu(null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void footerAndHeaderButtonsLoadTheirPagesWithTheDecideSound() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sounds are named with a prefix here, but Host.played is asked by the bare path.
        Host.sounds(activity, "se:/decision_mypage.ogg", "se:/menu_on.ogg");
        String[][] buttons = {
                {"Shop", "shop_item_top"}, {"My page", "my_page"}, {"Items", "item_top"}, {"Voice", "vsnd_form"}};
        for (String[] button : buttons) {
            // The clock moves 2 s before each press so the decide sound may play again. The press
            // after the loop gets no advance and must not play it.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
            footer(activity, button[0]).performClick();
            // Footer pages carry _ab=1 ahead of _r. For example, "Items" loads baseUrl +
            // "r?_ab=1&_r=item_top".
            assertEquals(MainActivity.baseUrl + "r?_ab=1&_r=" + button[1], lastLoaded(activity));
            assertTrue(button[0], Host.played(activity, "/decision_mypage.ogg"));
        }
        footer(activity, "Shop").performClick();
        assertTrue("within 2 s the decide sound plays once", !Host.played(activity, "/decision_mypage.ogg"));

        // Reload calls the WebView's reload once and loads no new URL.
        footer(activity, "Reload").performClick();
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());

        View left = activity.findViewById(R.id.btnHeaderLeft);
        // While the WebView can go back, the left header button goes back. After setHeaderMypage
        // the same button loads oshirase_top instead.
        shadowOf(activity.getWebView()).setCanGoBack(true);
        left.performClick();
        assertEquals(1, shadowOf(activity.getWebView()).getGoBackInvocations());

        // The test calls the controller directly, the way page script reaches it through the
        // bridge.
        header(activity).setHeaderMypage();
        left.performClick();
        assertEquals(MainActivity.baseUrl + "r?_ab=1&_r=oshirase_top", lastLoaded(activity));

        footer(activity, "Menu").performClick();
        assertEquals(View.VISIBLE, menu(activity).getVisibility());
        assertTrue(Host.played(activity, "/menu_on.ogg"));
    }

    @Test
    public void installBroadcastsReachTheReceiverThatHandsThemToTheTrackers() {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
        java.util.List<android.content.BroadcastReceiver> receivers =
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(install);
        // Exactly one manifest receiver answers the install referrer action, and it is
        // AccelaInstallReceiver.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AccelaInstallReceiver);
        // No assertion follows: the test passes if the broadcast and the idled looper complete
        // without throwing.
        RuntimeEnvironment.getApplication().sendBroadcast(install);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * findViewsWithText matches text contained anywhere in a view, ignoring case. The loop then
     * keeps only a Button whose whole text equals the label, so "Menu" cannot match a longer
     * label. Throws AssertionError when no such button exists.
     */
    static View footer(MainActivity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Takes the last child of contents and casts it, so anything added after the menu fails this
     * cast.
     */
    static MenuView menu(MainActivity activity) {
        FrameLayout contents = activity.findViewById(R.id.contents);
        return (MenuView) contents.getChildAt(contents.getChildCount() - 1);
    }

    /** The header controller as the page reaches it, through the WebView's bridge. */
    static HeaderController header(MainActivity activity) {
        // Returns whatever object is registered under "headerController". The cast lets a missing
        // bridge through as null.
        return (HeaderController) shadowOf(activity.getWebView()).getJavascriptInterface("headerController");
    }
}
