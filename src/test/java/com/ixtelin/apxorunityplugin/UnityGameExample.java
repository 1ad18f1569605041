package com.ixtelin.apxorunityplugin;

import com.ixtelin.androidsdk.SdkTestCase;

import org.junit.Test;

import server.AnalyticsServerStub;

/**
 * The start: plays the Unity game's part under Robolectric, the SDK's Android host. SdkTestCase
 * runs the analytics server's stand-in on a free loopback port and points the SDK at it; the game
 * initialises the SDK from its Activity, makes the calls a game script makes through
 * IxtelinUnityPlugin, goes to background, comes back and goes to background again. Then each
 * request the stand-in received is printed. Not part of the test run:
 * mvn -B test -Dtest=UnityGameExample
 */
public class UnityGameExample extends SdkTestCase {

    @Test
    public void playTheGame() throws Exception {
        initialize();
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

        toBackground();
        waitFor(() -> server.getBodies("chunks", 200).size() == 1);
        toForeground();
        plugin.logAppEvent("level_finished", "{\"level\": 3, \"stars\": 2}");
        toBackground();
        waitFor(() -> server.getBodies("chunks", 200).size() == 2);

        for (AnalyticsServerStub.Request request : server.getReceived()) {
            System.out.println("POST " + request.kind + " for app " + request.appId + ": answered " + request.status);
            System.out.println(request.body.toString(2));
        }
    }
}
