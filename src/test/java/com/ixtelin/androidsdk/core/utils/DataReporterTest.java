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
        plugin.logAppEvent("level_started", "{\"level\": 3}");
        controller.logException("test_label", new IllegalStateException("boom"));

        toBackground();
        waitFor(() -> server.getBodies("chunks", 200).size() == 1 && server.getBodies("logs", 200).size() == 1);

        JSONObject details = server.getBodies("chunks", 200).get(0).getJSONObject("chunk_details");
        JSONArray events = details.getJSONArray("app_events");
        assertEquals("level_started", events.getJSONObject(events.length() - 1).getString("name"));
        JSONArray systemEvents = details.getJSONArray("system_events");
        assertEquals("BACKGROUND", systemEvents.getJSONObject(systemEvents.length() - 1).getString("name"));
        JSONObject logs = server.getBodies("logs", 200).get(0);
        assertEquals(controller.getSessionId(), logs.getString("session_id"));
        assertEquals("test_label", logs.getJSONArray("exceptions").getJSONObject(0).getString("name"));
    }

    @Test
    public void refusedChunkIsKeptInTheSessionStore() throws Exception {
        SDKController controller = initialize();
        game.start().resume();
        server.setRefusing(true);

        toBackground();
        waitFor(() -> server.getBodies("chunks", 500).size() == 1);
        waitFor(() -> controller.getDataHandler().getUnprocessedChunks(controller.getSessionId()) != null);

        String refusedId = server.getBodies("chunks", 500).get(0).getJSONObject("chunk_meta").getString("id");
        List<Chunk.ChunkMeta> stored = controller.getDataHandler().getUnprocessedChunks(controller.getSessionId());
        assertEquals(1, stored.size());
        assertEquals(refusedId, stored.get(0).chunkId);
    }

    @Test
    public void bufferPastTheMaximumEventCountIsSentAtOnce() throws Exception {
        writeCachedConfig(new JSONObject(new DefaultConfig().getConfiguration()).put("max_chunk_event_count", 2));
        initialize();

        plugin.logAppEvent("first");
        plugin.logAppEvent("second");
        assertTrue(server.getBodies("chunks", 200).isEmpty());
        plugin.logAppEvent("third");
        waitFor(() -> server.getBodies("chunks", 200).size() == 1);

        assertEquals(3, server.getBodies("chunks", 200).get(0).getJSONObject("chunk_details").getJSONArray("app_events").length());
    }

    @Test
    public void sessionsPastTenAreDroppedOldestFirst() throws Exception {
        StringBuilder earlier = new StringBuilder("old1");
        for (int number = 2; number <= 11; number++) {
            earlier.append(",old").append(number);
        }
        app.getSharedPreferences("Apx_Prefs", 0).edit().putString("session_ids", earlier.toString()).commit();
        SDKController controller = initialize();

        game.start().resume();
        waitFor(() -> controller.getSdkPreferences().getString("session_ids", "").startsWith("old3,"));

        String sessions = controller.getSdkPreferences().getString("session_ids", "");
        assertTrue(sessions, sessions.startsWith("old3,old4,"));
        assertTrue(sessions.endsWith(controller.getSessionId()));
        assertFalse(controller.getDataHandler().getListOfSessionIDs().contains("old2"));
    }
}
