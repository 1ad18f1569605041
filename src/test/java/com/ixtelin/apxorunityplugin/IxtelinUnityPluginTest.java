/*
 * Checks that the SDK works when driven through the plugin calls a Unity game makes: it starts or
 * stays off according to the cached config, and it records app events, custom errors and user
 * attributes. It also checks that activity lifecycle steps and view names become app-open and
 * navigation events. Each test first calls initialize() from SdkTestCase to get the controller,
 * then drives plugin or game. It reads results back from the controller, from lists filled by
 * listen, or from chunk bodies the server answered with 200 after toBackground.
 */
package com.ixtelin.apxorunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixtelin.androidsdk.SdkTestCase;
import com.ixtelin.androidsdk.core.chunking.models.IxtelinEvent;
import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The calls a Unity game makes through IxtelinUnityPlugin, and the activity lifecycle it drives.
 */
public class IxtelinUnityPluginTest extends SdkTestCase {

    @Test
    public void initializeStartsTheSdk() {
        SDKController controller = initialize();

        assertTrue(controller.isSdkInitialized());
        // The session id is expected to embed the device id, so the two stay tied for one install.
        assertTrue(controller.getSessionId().contains(controller.getDeviceInfo().getDeviceID()));
    }

    @Test
    public void cachedConfigThatDisablesTheSdkLeavesItUninitialised() throws Exception {
        // The config is written before initialize, so the SDK reads the disabling flag at
        // start-up.
        writeCachedConfig(defaultConfig().put("enable", false));

        assertFalse(initialize().isSdkInitialized());
    }

    @Test
    public void appEventsKeepTheirInfoAndMalformedInfoRecordsNothing() throws Exception {
        SDKController controller = initialize();

        plugin.logAppEvent("level_started", "{\"level\": 3, \"mode\": \"hard\"}");
        plugin.logAppEvent("coin_collected");
        // The info is not valid JSON, so the whole event is dropped rather than logged without its
        // info; hence two events are expected, not three.
        plugin.logAppEvent("broken", "{level: ");

        JSONArray events = controller.getAppEvents();
        assertEquals(2, events.length());
        JSONObject info = events.getJSONObject(0).getJSONObject("additional_info");
        // The numeric level 3 is read back with getString, so the test accepts it as "3".
        assertEquals("3", info.getString("level"));
        assertEquals("hard", info.getString("mode"));
        assertEquals("coin_collected", events.getJSONObject(1).getString("name"));
        assertFalse(events.getJSONObject(1).has("additional_info"));
    }

    @Test
    public void customErrorBecomesAnIncidentWithItsContextAndDetails() throws Exception {
        SDKController controller = initialize();
        // The listener is registered before reporting, so both incidents land in the list in call
        // order.
        List<IxtelinEvent> incidents = listen(controller, "incidents");

        plugin.reportCustomError("save_failed", "{\"slot\": 2}");
        plugin.reportCustomError("load_failed");

        assertEquals(2, incidents.size());
        JSONObject incident = incidents.get(0).getJSONData();
        assertEquals("APXCustomError", incident.getString("incident_type"));
        JSONObject details = incident.getJSONObject("incident_specific_details");
        assertEquals("save_failed", details.getString("error_context"));
        // Keys from the info JSON sit beside error_context in the same details object.
        assertEquals("2", details.getString("slot"));
        assertEquals("load_failed", incidents.get(1).getJSONData()
                .getJSONObject("incident_specific_details").getString("error_context"));
    }

    @Test
    public void userIdentityAndAttributesAreKeptAcrossLaunches() throws Exception {
        String deviceId = initialize().getDeviceInfo().getDeviceID();
        plugin.setUserIdentifier("player-42");
        plugin.setUserCustomInfo("{\"tier\": \"gold\"}");
        plugin.setUserAcquisitionSource("store_ad");
        // A null info is logged under the setUserCustomInfo tag, and the earlier tier is kept, as
        // the tier assertion after the relaunch shows.
        plugin.setUserCustomInfo(null);
        assertFalse(ShadowLog.getLogsForTag("setUserCustomInfo").isEmpty());

        // Dropping the controller and initialising again acts as a relaunch, so the attributes and
        // the device id must come from what the first launch stored.
        resetController();
        SDKController controller = initialize();
        JSONObject attributes = controller.getUserAttributes();

        assertEquals("player-42", attributes.getString("custom_user_id"));
        assertEquals("gold", attributes.getString("tier"));
        assertEquals("store_ad", attributes.getString("acquisition_source"));
        assertEquals(deviceId, controller.getDeviceInfo().getDeviceID());
    }

    @Test
    public void firstActivityStartOpensTheAppAndEachResumeIsANavigation() throws Exception {
        SDKController controller = initialize();
        List<IxtelinEvent> navigations = listen(controller, "NavigationEvent");

        // Start alone emits apx_app_opened as the first app event; only resume adds a navigation,
        // so one navigation is expected after pause.
        game.start().resume().pause();

        JSONObject opened = controller.getAppEvents().getJSONObject(0);
        assertEquals("apx_app_opened", opened.getString("name"));
        assertEquals("normal", opened.getJSONObject("additional_info").getString("type"));
        assertEquals(1, navigations.size());
        // The game runs a plain Activity, so its class name is the navigation id.
        assertEquals(android.app.Activity.class.getName(), ((NavigationEvent) navigations.get(0)).getJSONData().getString("navigation_id"));
    }

    @Test
    public void launchFromANotificationIsAPushOpen() throws Exception {
        // The apx_notification_id extra in the launch intent turns the open type from normal into
        // apx_push.
        SDKController controller = initialize(new Intent().putExtra("apx_notification_id", "n-1"));

        game.start();

        JSONObject info = controller.getAppEvents().getJSONObject(0).getJSONObject("additional_info");
        assertEquals("apx_push", info.getString("type"));
    }

    @Test
    public void viewNamesAreNavigationsWithTheirDurations() throws Exception {
        initialize();
        game.start().resume();
        // The sleeps give the activity and MainMenu navigations a nonzero duration and distinct
        // transition times.
        Thread.sleep(150);
        plugin.setCurrentViewName("MainMenu");
        Thread.sleep(300);

        toBackground();
        // Going to background posts the chunk asynchronously, so the test waits until exactly one
        // chunk has been answered with 200.
        waitFor(() -> server.getBodies("chunks", 200).size() == 1);

        JSONArray navigations = server.getBodies("chunks", 200).get(0).getJSONObject("chunk_details").getJSONArray("navigation_events");
        // The two navigations are the activity's resume and then MainMenu, in that order.
        assertEquals(2, navigations.length());
        JSONObject menu = navigations.getJSONObject(1);
        assertEquals("MainMenu", menu.getString("navigation_id"));
        assertEquals("MainMenu", menu.getString("name"));
        assertTrue(menu.getDouble("duration") > 0);
        assertTrue(menu.getDouble("transition_time") > navigations.getJSONObject(0).getDouble("transition_time"));
    }

    /**
     * Returns a live list that the event manager fills as events of the named module are raised
     * after this call.
     */
    private static List<IxtelinEvent> listen(SDKController controller, String module) {
        List<IxtelinEvent> events = new ArrayList<>();
        controller.getEventManager().registerToEvent(module, events::add);
        return events;
    }
}
