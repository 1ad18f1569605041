package com.ixtelin.apxorunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.AnalyticsServerStub;

/**
 * The start: plays the Unity game's part under Robolectric, the SDK's Android host. It runs the
 * analytics server's stand-in on loopback, points the SDK at it, makes the calls a game script
 * makes through IxtelinUnityPlugin, sends the game to background and back, and prints each
 * request the stand-in received. Not part of the test run: mvn test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheGame() throws Exception {
        AnalyticsServerStub server = new AnalyticsServerStub();
        System.setProperty("ixtelin.server", server.getBaseUrl());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        IxtelinUnityPlugin plugin = IxtelinUnityPlugin.getInstance();

        plugin.initialize("jungle-book-runner", game.get());
        waitFor(() -> SDKController.getInstance().isSdkInitialized());
        game.start().resume();
        plugin.setUserIdentifier("player-42");
        plugin.setUserCustomInfo("{\"tier\": \"gold\", \"coins\": 1200}");
        plugin.setUserAcquisitionSource("store_ad");
        plugin.setCurrentViewName("MainMenu");
        Thread.sleep(300);
        plugin.logAppEvent("level_started", "{\"level\": 3}");
        plugin.setCurrentViewName("Level3");
        Thread.sleep(300);
        plugin.logAppEvent("coin_collected");
        plugin.reportCustomError("save_failed", "{\"slot\": \"2\"}");

        toBackground(game, server, 1);
        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        plugin.logAppEvent("level_finished", "{\"level\": 3, \"stars\": 2}");
        toBackground(game, server, 2);

        for (AnalyticsServerStub.Request request : server.getReceived()) {
            System.out.println("POST " + request.kind + " for app " + request.appId + ": answered " + request.status);
            System.out.println(request.body.toString(2));
        }
        server.stop();
    }

    /** Pauses the game past the SDK's background check and waits for the chunk to be posted. */
    private static void toBackground(ActivityController<Activity> game, AnalyticsServerStub server, int chunks) {
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> server.getBodies("chunks", 200).size() >= chunks);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
