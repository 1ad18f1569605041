/*
 * Lifecycle contract for SDK storage: initialize, start per session, queue and flush events,
 * remove sessions or chunks, and stop.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;

public interface DataHandler {
    void initialize(Context context);

    void start(Context context, String sessionID);

    void start(Context context, String sessionID, String chunkId);

    void stop();

    void remove(String sessionID, String chunkID);

    void remove(String sessionID);

    void addDataToQueue(IEvent data);

    void flushEventQueue();
}
