/*
 * Tests the controller's calls end to end through SdkTestCase. A plugin loaded by class name must
 * receive each chunk when one is sent, and a plugin loaded before initialization must be started
 * with the first session. A legacy user database must be carried over into user attributes. The
 * app-facing setters must reach the device info, the session attributes, the event listeners and
 * the task scheduler.
 */
package com.ixtelin.androidsdk.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.SdkTestCase;
import com.ixtelin.androidsdk.core.chunking.models.IxtelinEvent;
import com.ixtelin.androidsdk.core.pluginmanager.IxtelinPlugin;
import com.ixtelin.androidsdk.core.threading.IIxtelinTimerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The calls that the app and plugins make on SDKController.
 */
public class SDKControllerTest extends SdkTestCase {

    /** A plugin as an app names it in plugins.json: loaded by class name. */
    public static class RecordingPlugin extends IxtelinPlugin {
        /**
         * The lists are static, so the instance the controller creates by class name records into
         * lists the test can read; each test clears the list it checks.
         */
        static final List<String> calls = new ArrayList<>();
        static final List<JSONObject> chunks = new ArrayList<>();

        @Override
        public boolean initialize(Context context, JSONObject pluginConfig) {
            calls.add("initialize");
            return true;
        }

        @Override
        public void start(Context context) {
            calls.add("start");
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public JSONObject getJson(JSONObject chunk, boolean isEndSession) throws org.json.JSONException {
            chunks.add(chunk);
            // Records the chunk, then returns it with an extra plugin_data key added in place.
            return chunk.put("plugin_data", "recorded");
        }
    }

    @Test
    public void loadedPluginIsGivenEachChunk() throws Exception {
        SDKController controller = initialize();
        // Cleared after initialize, so only chunks sent after the plugin is loaded are counted.
        RecordingPlugin.chunks.clear();
        controller.loadPlugin(new JSONObject().put("name", "recorder").put("class", RecordingPlugin.class.getName()));

        controller.logAppEvent("level_started", null);
        // One explicit send must hand the plugin exactly one chunk, with the event logged just
        // before it as the first entry of app_events.
        controller.sendChunkToServer();

        assertEquals(1, RecordingPlugin.chunks.size());
        JSONObject chunk = RecordingPlugin.chunks.get(0);
        assertEquals("level_started", chunk.getJSONObject("chunk_details").getJSONArray("app_events")
                .getJSONObject(0).getString("name"));
    }

    @Test
    public void pluginIsStartedWithTheFirstSession() throws Exception {
        RecordingPlugin.calls.clear();
        // Loaded on the controller created right after the reset, before initialize runs, so the
        // plugin is present when the first session begins.
        SDKController.getInstance().loadPlugin(new JSONObject().put("name", "recorder").put("class", RecordingPlugin.class.getName()));

        initialize();

        // The list must hold exactly one entry: start, called once, with no other recorded call,
        // including initialize.
        assertEquals(List.of("start"), RecordingPlugin.calls);
    }

    @Test
    public void legacyUserRowBecomesUserAttributes() throws Exception {
        // Creates the legacy user database at the path the SDK reads at startup, with one row
        // whose id is 1 and whose unused columns hold "x".
        File legacy = new File(app.getApplicationInfo().dataDir, "ApxUserDatabases/ApxUserDB");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE user (id INTEGER, user_id TEXT, name TEXT, custom_data TEXT, email TEXT,"
                + " acquisition TEXT, phone TEXT, token TEXT)");
        // custom_data is bound as a JSON string whose keys become attributes; the number 7 is read
        // back as the string "7".
        db.execSQL("INSERT INTO user VALUES (1, 'old-player', 'x', ?, 'x', 'campaign', 'x', 'old-token')",
                new Object[]{"{\"level\": 7}"});
        db.setVersion(6);
        db.close();

        JSONObject attributes = initialize().getUserAttributes();

        // Each legacy column maps to a differently named attribute: user_id becomes
        // custom_user_id, acquisition becomes acquisition_source, and token becomes
        // custom_device_registration_token.
        assertEquals("old-player", attributes.getString("custom_user_id"));
        assertEquals("campaign", attributes.getString("acquisition_source"));
        assertEquals("old-token", attributes.getString("custom_device_registration_token"));
        assertEquals("7", attributes.getString("level"));
    }

    @Test
    public void appCallsReachTheChunkAndTheEventListeners() throws Exception {
        SDKController controller = initialize();
        List<IxtelinEvent> appEvents = new ArrayList<>();
        // A listener on the "AppEvent" module; the event must already be in the list when the size
        // is checked right after logAppEvent returns.
        controller.getEventManager().registerToEvent("AppEvent", appEvents::add);

        controller.setPushRegistrationToken("push-token");
        controller.setSessionAttributes("difficulty", "hard", null);
        controller.logAppEvent("level_started", null);

        assertEquals("push-token", controller.getDeviceToken());
        // The token set on the controller must also appear in the device info JSON under
        // device_registration_token.
        assertEquals("push-token", controller.getDeviceInfo().getJSONData().getString("device_registration_token"));
        assertEquals("hard", controller.getSessionAttributes().getString("difficulty"));
        assertEquals(1, appEvents.size());
        assertEquals("level_started", appEvents.get(0).getEventName());

        // A run-once task (period -1) given while the session's timer runs.
        game.start().resume();
        CountDownLatch ran = new CountDownLatch(1);
        // The task runs without this thread idling any looper, so a latch waits up to five seconds
        // for it.
        controller.scheduleRecurringTask(new IIxtelinTimerTask() {
            @Override
            public void run() {
                ran.countDown();
            }

            @Override
            public long getInitialDelay() {
                return 0;
            }

            @Override
            public long getPeriod() {
                return -1;
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
