/*
 * Checks that a background longer than max_inactive_session_time, set to 1 in the cached config,
 * ends the session. The next foreground must begin a new session id, and a later chunk must report
 * launch_type "restart" for it.
 */
package com.ixtelin.androidsdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixtelin.androidsdk.SdkTestCase;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A new session after a background longer than max_inactive_session_time.
 */
public class SessionMonitorTest extends SdkTestCase {

    @Test
    public void longBackgroundEndsTheSessionAndARestartBegins() throws Exception {
        writeCachedConfig(defaultConfig().put("max_inactive_session_time", 1));
        SDKController controller = initialize();
        game.start().resume();
        String firstSession = controller.getSessionId();

        toBackground();
        // 2100 ms is more than twice the 1 second limit, measured in wall-clock time.
        Thread.sleep(2100);
        toForeground();
        toBackground();
        // Three accepted chunk posts are awaited across the two backgrounds and the restart, and
        // the third, at index 2, must carry the new session's info.
        waitFor(() -> server.getBodies("chunks", 200).size() == 3);

        String secondSession = controller.getSessionId();
        assertNotEquals(firstSession, secondSession);
        JSONObject session = server.getBodies("chunks", 200).get(2).getJSONObject("session_info");
        assertEquals(secondSession, session.getString("id"));
        assertEquals("restart", session.getString("launch_type"));
    }
}
