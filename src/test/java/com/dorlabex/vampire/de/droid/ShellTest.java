/*
 * Tests the splash screen, the slide-in MenuView and the header the page drives through
 * HeaderController, reusing MainActivityTest's footer, menu and header lookups. start builds
 * MainActivity and registers the three sounds the menu plays, so Host.played can report them.
 * Timing is driven by idling the main looper for set spans with idleFor, so the splash stages and
 * the banner rotation run without real waiting.
 */
package com.dorlabex.vampire.de.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The splash, the slide-in menu and the header the page drives. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.device();
    }

    /**
     * Called from each test rather than setUp, so the splash test builds no MainActivity.
     */
    private MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.sounds(activity, "se:/decision_mypage.ogg", "se:/menu_on.ogg", "se:/menu_off.ogg");
        return activity;
    }

    private String lastLoaded() {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theSplashFadesInHoldsFadesOutThenOpensMain() {
        // Uptime is read before the build. setup runs the splash to its end, and the clock must
        // have moved at least 6000 ms by then.
        long start = android.os.SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertTrue("fade in, hold and fade out take 2 s each", android.os.SystemClock.uptimeMillis() - start >= 6000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theMenuOpensClosesAndEachButtonLoadsItsPage() throws Exception {
        start();
        MenuView menu = MainActivityTest.menu(activity);
        assertEquals(View.GONE, menu.getVisibility());
        MainActivityTest.footer(activity, "Menu").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(Host.played(activity, "/menu_on.ogg"));
        MainActivityTest.footer(activity, "Menu").performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(Host.played(activity, "/menu_off.ogg"));

        // Each row pairs a menu button's drawable id with the page it must load. show is called
        // every time because a press hides the menu.
        Object[][] pages = {
                {R.drawable.menu_btn_top_selector, "top"}, {R.drawable.menu_btn_album_selector, "album_top"},
                {R.drawable.menu_btn_character_selector, "charintro_top"}, {R.drawable.menu_btn_belongings_selector, "item_top"},
                {R.drawable.menu_btn_vstl_selector, "vstl_top"}, {R.drawable.menu_btn_coinshop_selector, "coin_top"},
                {R.drawable.menu_btn_itemshop_selector, "shop_item_top"}, {R.drawable.menu_btn_history_selector, "consume_top"},
                {R.drawable.menu_btn_root_selector, "route_top"}, {R.drawable.menu_btn_vhktg_selector, "vhktg_top"},
                {R.drawable.menu_btn_vhktg_issue_selector, "vhktg_issue_top"}, {R.drawable.menu_btn_reset_selector, "reset_top"},
                {R.drawable.menu_btn_change_selector, "change_name_form"}, {R.drawable.menu_btn_live_selector, "koukando_top"},
                {R.drawable.menu_btn_help_selector, "help"}, {R.drawable.menu_btn_inquiry_selector, "support_form"}};
        for (Object[] page : pages) {
            menu.show();
            button(menu, (Integer) page[0]).performClick();
            assertEquals(MainActivity.baseUrl + "r?_ab=1&_r=" + page[1], lastLoaded());
            assertEquals(View.GONE, menu.getVisibility());
        }

        menu.show();
        String before = lastLoaded();
        // Free gold opens the offer wall, so no page is loaded, but the menu still hides.
        button(menu, R.drawable.menu_btn_freegold_selector).performClick();
        assertEquals("free gold opens the offer wall, not a page", before, lastLoaded());
        assertEquals(View.GONE, menu.getVisibility());

        menu.show();
        // The return value is ignored here; only the check after the close press is asserted.
        Host.played(activity, "/menu_off.ogg");
        button(menu, R.drawable.menu_btn_close_selector).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(Host.played(activity, "/menu_off.ogg"));
        assertEquals(before, lastLoaded());
    }

    /**
     * Buttons are found by a tag equal to their drawable id, boxed as an Integer, among the
     * children of the menu's first child frame. Throws AssertionError when none matches.
     */
    private static Button button(MenuView menu, int drawable) {
        FrameLayout frame = (FrameLayout) menu.getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (Integer.valueOf(drawable).equals(frame.getChildAt(i).getTag())) {
                return (Button) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no menu button " + drawable);
    }

    @Test
    public void thePageDrivesTheHeaderAndItsBannerRotation() throws Exception {
        start();
        HeaderController header = MainActivityTest.header(activity);
        View image = activity.findViewById(R.id.contentHeaderImage);
        View left = activity.findViewById(R.id.btnHeaderLeft);

        // Each header call is followed by idleFor(0), so work it posted to the main looper runs
        // before the check.
        header.hideHeader();
        idleFor(0);
        assertEquals(View.GONE, activity.findViewById(R.id.contentHeader).getVisibility());

        // The banner header starts on bnr_community with BACK on the left button, and a press at
        // this point loads open_fbofficial.
        header.setHeaderBanner();
        idleFor(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentHeader).getVisibility());
        assertEquals(R.drawable.bnr_community, image.getTag());
        assertEquals(HeaderController.HeaderButton.BACK, left.getTag());
        image.performClick();
        assertEquals(MainActivity.baseUrl + "r?_ab=1&_r=open_fbofficial", lastLoaded());

        // Every 3100 ms the banner moves one step through five images and ends back at community.
        // Two more steps, 6200 ms, land on route.
        int[] rotation = {R.drawable.bnr_fbofficial, R.drawable.bnr_route, R.drawable.bnr_sns, R.drawable.bnr_tapjoy, R.drawable.bnr_community};
        for (int banner : rotation) {
            idleFor(3100);
            assertEquals(banner, image.getTag());
        }
        idleFor(3100 * 2);
        assertEquals(R.drawable.bnr_route, image.getTag());
        // The looper is idled before the press so the press sees the current banner, route, and
        // loads route_top.
        idleFor(0);
        image.performClick();
        assertEquals(MainActivity.baseUrl + "r?_ab=1&_r=route_top", lastLoaded());

        header.setHeaderMypage();
        idleFor(0);
        assertEquals(HeaderController.HeaderButton.MAIL, left.getTag());

        // A title image neither rotates nor keeps a tag, a press on it loads nothing, and the left
        // button reverts to BACK.
        header.setHeaderNormal("hdr_help");
        idleFor(3000);
        assertNull("a title image does not rotate", image.getTag());
        String before = lastLoaded();
        image.performClick();
        assertEquals(before, lastLoaded());
        assertEquals(HeaderController.HeaderButton.BACK, left.getTag());
    }
}
