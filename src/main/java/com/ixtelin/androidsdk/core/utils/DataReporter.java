/*
 * Sends collected chunks and exception logs to the server and drives retries through the app's
 * visibility changes. After initialize registers it, moving to the background posts the current
 * chunk through SDKController and flushes the event queue, and moving to the foreground resends
 * stored chunks from earlier sessions. sendChunkToServer's callback keeps the store consistent: a
 * failed first attempt saves the chunk, a successful retry deletes it, and a failed retry leaves
 * it in place for a later pass. The foreground pass also trims stored sessions to
 * maxAllowedSessions.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtelin.androidsdk.core.chunking.Chunk;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Responsible for sending data to server
 * Bundles the current chunk and all the unprocessed chunks stored in local storage, and sends them to server
 */
public class DataReporter implements ApplicationStateNotifier.IVisibilityListener {

    private static final String TAG = DataReporter.class.getSimpleName();
    private String chunkUrl, exceptionsUrl;
    /**
     * Upper bound on stored sessions kept after a foreground pass; any beyond it are removed
     * oldest first by list order.
     */
    private int maxAllowedSessions = 10;
    /**
     * Reassigned on a background thread at each foreground pass; it holds the session IDs seen in
     * the last pass.
     */
    private List<String> sessions;

    public DataReporter() {/*Empty*/}

    /**
     * Both endpoint URLs are resolved once here, so a later change in service paths doesn't reach
     * this instance.
     */
    public void initialize() {

        /*
         * Get the end point paths
         * { base-url + final-path = Complete End Point }
         */
        chunkUrl = SDKController.getInstance().getServicePathFor("chunks_path");
        exceptionsUrl = SDKController.getInstance().getServicePathFor("logs_path");

        /*
         * Register for App State changes to identify the current state of application
         * So that, DataReporter can decide when to send the chunk or sessions to server
         */
        SDKController.getInstance().registerForAppStateChanges(this);
    }

    @Override
    public void onBecameBackground(Context context, long lastTick) {
        // Leaving the foreground is when the live chunk is considered finished and is posted.
        sendCurrentChunkToServer();
    }

    @Override
    public void onBecameForeground(Context context, long lastTick) {
        // Returning to the foreground triggers a retry pass over chunks left unsent in earlier
        // sessions.
        sendStoredSessions();
    }

    /*
     * Sends the current chunk to the server and flushes the event queue
     */

    private void sendCurrentChunkToServer() {
        // Run off the calling thread because sending and flushing touch storage and the network.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SDKController.getInstance().sendChunkToServer();
                SDKController.getInstance().getDataHandler().flushEventQueue();
            }
        });
    }

    /*
     * Extracts, Bundles all the unprocessed sessions and sends it to the server
     */

    private void sendStoredSessions() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SDKController sdkController = SDKController.getInstance();
                sessions = sdkController.getDataHandler().getListOfSessionIDs();
                String firstSessionId = "";
                // The current session is skipped because its chunks are still being built and are
                // sent when the app goes to the background.
                for (String sessionID : sessions) {
                    if (!sessionID.equalsIgnoreCase(sdkController.getSessionId())) {
                        List<Chunk.ChunkMeta> chunkIds = sdkController.getDataHandler().getUnprocessedChunks(sessionID);
                        if(chunkIds != null) {
                            for (Chunk.ChunkMeta meta : chunkIds) {
                                // A session holding a first-session chunk is remembered so the
                                // trimming below never removes it; if several match, only the last
                                // one is kept.
                                if(meta.isPartOfFirstSession){
                                    firstSessionId = sessionID;
                                }
                                if (canSend(meta.chunkCreatedTime)) {
                                    // The attempt time is appended before sending, so index 0 of
                                    // reporting_times stays the earliest entry that canSend
                                    // measures from.
                                    meta.chunkCreatedTime.put(new Date().getTime());
                                    try {
                                        JSONObject chunkData = sdkController.getDataHandler().getChunk(sessionID,
                                                meta.chunkId);
                                        JSONObject pluginChunkData, chunkMeta = new JSONObject();
                                        chunkMeta.put("id", meta.chunkId);
                                        chunkMeta.put("number", meta.chunkNumber);
                                        chunkMeta.put("reporting_times", meta.chunkCreatedTime);
                                        chunkData.put("chunk_meta", chunkMeta);
                                        pluginChunkData = sdkController.getJsonFromPlugins(chunkData);
                                        // Sent as a retry, so the callback removes the stored
                                        // chunk once the server takes it, and never saves it
                                        // again.
                                        sendChunkToServer(sessionID, pluginChunkData, meta.chunkId, true);
                                    } catch (JSONException je) {
                                        SDKController.getInstance().logException("pm_snd_chk", je);
                                    }
                                } else {
                                    Logger.d(TAG, "Retry window check not satisfied");
                                }
                            }
                        }
                    }
                }
                // For example, with 13 stored sessions and a cap of 10, the first 3 IDs in list
                // order are removed, unless one of them is the remembered first session.
                if(sessions.size() > maxAllowedSessions){
                    int length = sessions.size() - maxAllowedSessions;
                    for(int index=0 ; index<length ; index++){
                        String sessionId = sessions.get(index);
                        if(!sessionId.equals(firstSessionId))
                            SDKController.getInstance().removeSession(sessionId);
                    }
                    Logger.d(TAG, "Removed excessive sessions: "+length);
                }
            }
        });
    }

    /*
     * @param {JSONArray}
     * @return {Boolean}
     * Checks whether, enough time past since last failure or attempt of chunk
     */

    private boolean canSend(JSONArray chunkTimes) {
        // The wait is measured from entry 0 of the array. With a 1800-second window and entry 0 at
        // 600 seconds ago, 600 < 1800, so this returns false. An empty array, or an unreadable
        // first entry (minTime 0), allows the send.
        if (chunkTimes.length() >= 1) {
            long minTime = 0;
            try {
                minTime = chunkTimes.getLong(0);
            } catch (JSONException e) {/*Ignore*/}
            long currentTime = (new Date()).getTime();
            long retryWindowTime = SDKController.getInstance().getRetryWindowTime();
            if ((currentTime - minTime) / 1000 < retryWindowTime)
                return false;
        }
        return true;
    }

    /*
     * Sends the input chunk to the server
     */

    public void sendChunkToServer(final String sessionId, final JSONObject chunkData, final String chunkId, final boolean isRetry) {
        // A chunk that came back null from the data handler or plugins is dropped here without
        // being saved.
        if (chunkData == null) {
            Logger.w(TAG, "Failed to get the chunk data");
            return;
        }
        NetworkUtils networkUtility = SDKController.getInstance().getNetworkUtils();
        networkUtility.postDataToServer(chunkData.toString(), chunkUrl, new IxtelinNetworkCallback() {
            @Override
            public void onComplete(NetworkUtils.Response response) {
                // Only an OK code counts as processed; a null response or any other code is
                // treated as a failure.
                boolean isProcessed = false;
                if (response == null) {
                    Logger.w(TAG, "Failed to send chunk to server: " + chunkId);
                } else if (response.getCode() == NetworkUtils.Response.OK) {
                    isProcessed = true;
                }
                Logger.d(TAG, "Chunk URL: " + chunkUrl);
                Logger.d(TAG, "sendChunkToServer: Response code: " + (response != null ? response.getCode()
                        : "Failed") + "\t chunk data: " + chunkData);
                // A failed new chunk is stored for the foreground retry pass. Retries are never
                // saved again, because they already exist in storage.
                if(!isProcessed && !isRetry) {
                    try {
                        SDKController.getInstance().getDataHandler().saveChunk(chunkData.getJSONObject("chunk_meta"), sessionId, SDKController.getInstance().isFirstSession());
                    } catch (JSONException e) {/*Ignore*/}
                } else if (isRetry && isProcessed) {
                    try {
                        // The ID is re-read from the sent payload's chunk_meta, which
                        // sendStoredSessions filled from the stored chunk's meta.
                        String chunkId = chunkData.getJSONObject("chunk_meta").getString("id");
                        SDKController.getInstance().getDataHandler().remove(sessionId, chunkId);
                    } catch (JSONException e) {/*Ignore*/}
                }
            }
        });
    }


    /** Sends the exception logs to the server
     * @param data
     */
    public void sendExceptions(String data) {
        // Fire-and-forget: the response is only logged, and nothing is stored or retried on
        // failure.
        NetworkUtils networkUtility = SDKController.getInstance().getNetworkUtils();
        networkUtility.postDataToServer(data, exceptionsUrl, new IxtelinNetworkCallback() {
            @Override
            public void onComplete(NetworkUtils.Response response) {
                if (response != null) {
                    Logger.d(TAG, "Reported all exceptions: " + response.getCode());
                }
            }
        });
    }
}
