/*
 * Drives the app from its launcher intent through the splash screen into MainActivity under
 * Robolectric. It prints what each step did and saves a PNG of the screen after the splash, after
 * MainActivity loads and after the menu opens. Host prepares the device, the game server and the
 * store before launch. The server is stopped in finally even when a step fails.
 */
package com.dorlabex.vampire.de.droid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.BillingService;
import standin.GameServer;

/**
 * Starts the app as Android would, with Robolectric as its host (see README): the manifest's
 * launcher, the splash, then MainActivity. Not one of the tests: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        // Host.device grants the phone-state permission; it is denied again here so that
        // MainActivity has to request it, which the grant further down answers.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GameServer server = Host.server();
        Host.store(new BillingService());
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher: " + launch.getComponent().getClassName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).create().start().resume().visible().get();
            // Main-looper time is advanced, not waited in real time: three seconds before the
            // first screenshot, then four more before reading which activity the splash started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            save(splash, "1-splash");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash faded in, held, faded out, finished: " + splash.isFinishing() + "; it opened " + next.getComponent().getClassName());

            // Built from the intent the splash started, so MainActivity receives whatever that
            // intent carries.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("MainActivity asked for " + shadowOf(main).getLastRequestedPermission().requestedPermissions[0] + "; the user grants it");
            // The permission is granted on the shadow before the callback runs, so a permission
            // check made inside the callback sees it as granted.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            main.onRequestPermissionsResult(8765, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
            // Runs the tasks queued on the main looper before the WebView's state is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("User agent: " + main.getWebView().getSettings().getUserAgentString());
            System.out.println("MainActivity loaded: " + shadowOf(main.getWebView()).getLastLoadedUrl());
            save(main, "2-main");
            // Clicks the footer's Menu view, then advances one second of looper time before the
            // third screenshot.
            MainActivityTest.footer(main, "Menu").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(main, "3-menu");
        } finally {
            server.stop();
        }
    }

    /**
     * Draws the window's decor view into an ARGB bitmap of the view's size and writes it as a
     * quality-100 PNG under target/screens; the class's native graphics mode makes the drawing
     * produce real pixels.
     */
    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use; when it already exists, mkdirs returns false, which
        // is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
