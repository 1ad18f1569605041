/*
 * Tests sending to the stub server. Going to background posts the current chunk to chunks and the
 * logged exceptions to logs. A chunk answered with 500 stays stored and is resent with the same
 * content in a later session. A buffer over max_chunk_event_count is sent at once, and the kept
 * session list is trimmed to the newest ten. Bodies are looked up by path together with the status
 * the stub answered, 200 or 500.
 */
package com.ixtelin.androidsdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtelin.androidsdk.SdkTestCase;
import com.ixtelin.androidsdk.core.chunking.Chunk;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Sending chunks and exception logs to the server's stand-in as the game goes to background.
 */
public class DataReporterTest extends SdkTestCase {

    @Test
    public void backgroundPostsTheCurrentChunkAndTheLoggedExceptions() throws Exception {
        SDKController controller = initialize();
        game.start().resume();
        // The plugin takes the extra details as a JSON string.
        plugin.logAppEvent("level_started", "{\"level\": 3}");
        // Logged directly on the controller, so the exception must come back in the logs body,
        // labelled test_label.
        controller.logException("test_label", new IllegalStateException("boom"));

        toBackground();
        // Both posts are needed: one accepted chunk body and one accepted logs body.
        waitFor(() -> server.getBodies("chunks", 200).size() == 1 && server.getBodies("logs", 200).size() == 1);

        JSONObject details = server.getBodies("chunks", 200).get(0).getJSONObject("chunk_details");
        JSONArray events = details.getJSONArray("app_events");
        // Only the last entries are checked, since earlier events of the same session may come
        // before them in the chunk.
        assertEquals("level_started", events.getJSONObject(events.length() - 1).getString("name"));
        JSONArray systemEvents = details.getJSONArray("system_events");
        assertEquals("BACKGROUND", systemEvents.getJSONObject(systemEvents.length() - 1).getString("name"));
        JSONObject logs = server.getBodies("logs", 200).get(0);
        // The logs body must carry the current session id.
        assertEquals(controller.getSessionId(), logs.getString("session_id"));
        assertTrue(logs.getJSONArray("exceptions").toString().contains("{\"name\":\"test_label\""));
    }

    @Test
    public void refusedChunkIsKeptAndResentInALaterSessionWithTheSameContent() throws Exception {
        // max_inactive_session_time of 1 lets the 2100 ms sleep below exceed it;
        // chunk_retry_window is set to 1 as well.
        writeCachedConfig(defaultConfig().put("chunk_retry_window", 1).put("max_inactive_session_time", 1));
        SDKController controller = initialize();
        String firstSession = controller.getSessionId();
        game.start().resume();
        // Additional data stored with an earlier chunk, then added to.
        controller.addAdditionalData("build", 7);
        controller.sendChunkToServer();
        // A tick apart: the session's store keys events by their time.
        Thread.sleep(150);
        plugin.setCurrentViewName("Level1");
        Thread.sleep(150);
        plugin.logAppEvent("level_started", "{\"level\": 1}");
        plugin.reportCustomError("save_failed", "{\"slot\": \"2\"}");
        controller.addAdditionalData("store", 2);
        // From here on, the stub answers chunk posts with 500.
        server.setRefusing(true);
        toBackground();
        waitFor(() -> server.getBodies("chunks", 500).size() == 1);
        JSONObject refused = server.getBodies("chunks", 500).get(0);
        String chunkId = refused.getJSONObject("chunk_meta").getString("id");
        // Polls until the data handler lists unprocessed chunks for the first session; the refused
        // chunk's id must be the first one.
        waitFor(() -> controller.getDataHandler().getUnprocessedChunks(firstSession) != null);
        List<Chunk.ChunkMeta> stored = controller.getDataHandler().getUnprocessedChunks(firstSession);
        assertEquals(chunkId, stored.get(0).chunkId);

        // Back after more than max_inactive_session_time (wall-clock): a new session, which
        // re-sends the old session's chunk. Refused again, it stays stored for the next try.
        Thread.sleep(2100);
        toForeground();
        toBackground();
        toForeground();
        // Needs more than one refused post containing the chunk id: the original plus at least one
        // resend.
        waitFor(() -> server.getBodies("chunks", 500).stream().filter(chunk -> chunk.toString().contains(chunkId)).count() > 1);
        // With refusals off, the next background and foreground cycle must deliver the kept chunk
        // with status 200.
        server.setRefusing(false);
        toBackground();
        toForeground();
        waitFor(() -> resent(chunkId) != null);

        JSONObject resent = resent(chunkId);
        // Compared as serialized strings, so the keys must also come in the same order; org.json
        // keeps insertion order.
        for (String part : new String[]{"app_info", "device_info", "reserved_fields"}) {
            assertEquals(refused.getJSONObject(part).toString(), resent.getJSONObject(part).toString());
        }
        JSONObject before = refused.getJSONObject("chunk_details");
        JSONObject after = resent.getJSONObject("chunk_details");
        assertEquals(before.getJSONArray("app_events").toString(), after.getJSONArray("app_events").toString());
        assertEquals(before.getJSONArray("navigation_events").toString(), after.getJSONArray("navigation_events").toString());
        JSONObject incident = before.getJSONArray("incidents").getJSONObject(0);
        JSONObject resentIncident = after.getJSONArray("incidents").getJSONObject(0);
        // Incidents are compared only on these four keys, so their other keys may differ between
        // the two sends.
        for (String key : new String[]{"incident_id", "incident_type", "time_of_occurrence", "incident_specific_details"}) {
            assertEquals(incident.get(key).toString(), resentIncident.get(key).toString());
        }
    }

    @Test
    public void bufferPastTheMaximumEventCountIsSentAtOnce() throws Exception {
        // With a maximum of 2, the third event goes past it and triggers an immediate send of all
        // three events.
        writeCachedConfig(defaultConfig().put("max_chunk_event_count", 2));
        initialize();

        plugin.logAppEvent("first");
        plugin.logAppEvent("second");
        // No post is made at exactly the maximum; only going past it sends.
        assertTrue(server.getBodies("chunks", 200).isEmpty());
        plugin.logAppEvent("third");
        waitFor(() -> server.getBodies("chunks", 200).size() == 1);

        assertEquals(3, server.getBodies("chunks", 200).get(0).getJSONObject("chunk_details").getJSONArray("app_events").length());
    }

    @Test
    public void sessionsPastTenAreDroppedOldestFirst() throws Exception {
        // Builds "old1,old2,…,old11": eleven earlier session ids, comma separated, oldest first.
        StringBuilder earlier = new StringBuilder("old1");
        for (int number = 2; number <= 11; number++) {
            earlier.append(",old").append(number);
        }
        // commit writes synchronously, so the list is in place before the SDK reads Apx_Prefs.
        app.getSharedPreferences("Apx_Prefs", 0).edit().putString("session_ids", earlier.toString()).commit();
        SDKController controller = initialize();

        game.start().resume();
        // Adding the new session makes twelve; keeping ten drops old1 and old2, so the list starts
        // with old3.
        waitFor(() -> controller.getSdkPreferences().getString("session_ids", "").startsWith("old3,"));

        String sessions = controller.getSdkPreferences().getString("session_ids", "");
        assertTrue(sessions, sessions.startsWith("old3,old4,"));
        assertTrue(sessions.endsWith(controller.getSessionId()));
        // The dropped session must also be gone from the data handler's session list.
        assertFalse(controller.getDataHandler().getListOfSessionIDs().contains("old2"));
    }

    /**
     * Returns the first accepted chunk whose chunk_meta id matches, or null while none has
     * arrived.
     */
    private JSONObject resent(String chunkId) {
        for (JSONObject chunk : server.getBodies("chunks", 200)) {
            if (chunkId.equals(chunk.optJSONObject("chunk_meta").optString("id"))) {
                return chunk;
            }
        }
        return null;
    }
}
