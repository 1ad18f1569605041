/*
 * Checks config caching across two initializations. A server config without the Modules key is
 * refused, and the cached file keeps the config_id it had rather than "invalid". A valid config
 * with config_id "latest" replaces the cached file on the next start.
 */
package com.ixtelin.androidsdk.core.utils;

import static org.junit.Assert.assertEquals;

import com.ixtelin.androidsdk.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The config: the cached config.cfg, and the latest one fetched from the server's stand-in.
 */
public class ConfigReaderTest extends SdkTestCase {

    @Test
    public void validConfigFromTheServerReplacesTheCachedOneAndAnInvalidOneDoesNot() throws Exception {
        JSONObject invalid = defaultConfig().put("config_id", "invalid");
        invalid.remove("Modules");
        server.setConfig(APP_ID, invalid);
        initialize();
        // Waits for the first request to reach the stub and for config.cfg to exist, then for a
        // controller log line naming Modules, which marks the refusal.
        waitFor(() -> server.getReceived().size() == 1 && app.getFileStreamPath("config.cfg").exists());
        waitFor(() -> ShadowLog.getLogsForTag("SDKController").stream().anyMatch(log -> log.msg.contains("Modules")));
        assertEquals("1234-5678-123456-1234", readCachedConfig().getString("config_id"));

        // Resetting the singleton makes the next initialize a fresh start that fetches the config
        // again.
        resetController();
        server.setConfig(APP_ID, defaultConfig().put("config_id", "latest"));
        initialize();
        waitFor(() -> "latest".equals(cachedConfigId()));

        assertEquals("latest", cachedConfigId());
    }

    /**
     * Returns null while the file is missing or unreadable, so waitFor can poll it without
     * throwing.
     */
    private String cachedConfigId() {
        try {
            return readCachedConfig().getString("config_id");
        } catch (Exception e) {
            return null;
        }
    }
}
