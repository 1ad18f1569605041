/*
 * Base for SDK tests under Robolectric. Before each test it starts an AnalyticsServerStub, points
 * the ixtelin.server system property at it, and clears the SDKController singleton by reflection;
 * after each test it clears the property and stops the stub. Helpers create an Activity and
 * initialize through IxtelinUnityPlugin, and move the Activity to background or foreground while
 * idling the loopers involved. Other helpers read and write the cached config.cfg and poll
 * conditions with waitFor.
 */
package com.ixtelin.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.DefaultConfig;
import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.AnalyticsServerStub;

/**
 * Drives the SDK as a Unity game does: an Activity, and IxtelinUnityPlugin's calls, with the
 * analytics server's stand-in on loopback. The SDKController singleton is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static final String APP_ID = "game-key";
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only SDKController's field is cleared between tests; this plugin reference is obtained once
     * per test instance and not reset.
     */
    protected final IxtelinUnityPlugin plugin = IxtelinUnityPlugin.getInstance();
    protected ActivityController<Activity> game;
    protected AnalyticsServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new AnalyticsServerStub();
        // The property holds the stub's base URL for the whole test, and stopServer clears it.
        System.setProperty("ixtelin.server", server.getBaseUrl());
        resetController();
    }

    @After
    public void stopServer() {
        System.clearProperty("ixtelin.server");
        server.stop();
    }

    protected void resetController() throws Exception {
        // The name must match SDKController's private static field; if it differs,
        // getDeclaredField throws NoSuchFieldException and every test fails in startServer.
        Field controller = SDKController.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
    }

    /**
     * Reads a field declared on the owner's own class; getDeclaredField does not find fields
     * inherited from a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Initialises the SDK through the plugin, as the game does, and waits for its outcome. */
    protected SDKController initialize() {
        return initialize(new Intent());
    }

    protected SDKController initialize(Intent launchIntent) {
        // Clearing the log first makes the wait below see only this initialization's outcome, not
        // a line from an earlier test or call.
        ShadowLog.clear();
        // The Activity is only created; tests call game.start().resume() themselves when they need
        // a running session.
        game = Robolectric.buildActivity(Activity.class, launchIntent).create();
        plugin.initialize(APP_ID, game.get());
        // Waits until IxtelinSDK's callback has logged either outcome under its tag, or ten
        // seconds pass; which outcome it was is not checked.
        waitFor(() -> !ShadowLog.getLogsForTag(IxtelinSDK.class.getSimpleName()).isEmpty());
        return SDKController.getInstance();
    }

    /** Pauses and stops the game, and waits until the SDK's background check has run. */
    protected void toBackground() throws Exception {
        // Advancing the main looper by one second runs main-thread tasks delayed up to that long.
        // Then the looper behind appStateNotifier's private handler is idled, reached through two
        // field names that must match the production classes.
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(((Handler) field(field(SDKController.getInstance(), "appStateNotifier"), "handler")).getLooper()).idle();
    }

    protected void toForeground() {
        // restart brings the Activity through onRestart and onStart before resume, and idling then
        // runs what was posted to the main looper.
        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JSONObject defaultConfig() throws Exception {
        return new JSONObject(new DefaultConfig().getConfiguration());
    }

    protected void writeCachedConfig(JSONObject config) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any existing file; the tests write it before
        // initialize so the SDK starts with this config.
        try (FileOutputStream out = app.openFileOutput("config.cfg", 0)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    protected JSONObject readCachedConfig() throws Exception {
        // Throws while config.cfg does not exist yet, which is why polling callers catch the
        // exception.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "config.cfg").toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the main looper (AsyncTask results) until the condition holds or ten seconds pass. */
    protected static void waitFor(BooleanSupplier condition) {
        // 400 rounds of about 25 ms make the ten-second limit, and the loop exits as soon as the
        // condition holds. For example, a condition that turns true after 60 ms is first seen on
        // the fourth check, at about 75 ms.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing, leaving the decision to the
                // caller's assertions.
                return;
            }
        }
        // A last idle runs results posted after the final check, even when the condition never
        // held; waitFor never fails on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
