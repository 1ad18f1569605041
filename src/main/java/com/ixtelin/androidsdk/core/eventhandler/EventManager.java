/*
 * Routes each saved event two ways: first synchronously to listeners registered under the event's
 * module name, then into the SDK data handler's queue. Listeners sit in per-name queues inside a
 * concurrent map. register and deregister lock the map, so two callers cannot each create a queue
 * for the same name and lose one of them. A null event is ignored.
 */
package com.ixtelin.androidsdk.core.eventhandler;

import com.ixtelin.androidsdk.core.chunking.models.IxtelinEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class EventManager {

    private final ConcurrentHashMap<String, LinkedBlockingQueue<EventListener>> listeners = new ConcurrentHashMap<>();

    public void registerToEvent(String eventName, EventListener listener) {
        synchronized (listeners) {
            LinkedBlockingQueue<EventListener> registeredCallbacks;
            if (listeners.containsKey(eventName)) {
                registeredCallbacks = listeners.get(eventName);
            } else {
                registeredCallbacks = new LinkedBlockingQueue<>();
            }
            // The queue accepts duplicates, so a listener registered twice runs twice per event,
            // and one deregister removes only one occurrence.
            registeredCallbacks.add(listener);
            listeners.put(eventName, registeredCallbacks);
        }
    }

    public void deregisterFromEvent(String eventName, EventListener listener) {
        synchronized (listeners) {
            if (listeners.containsKey(eventName)) {
                LinkedBlockingQueue<EventListener> registeredCallbacks = listeners.get(eventName);
                registeredCallbacks.remove(listener);
                listeners.put(eventName, registeredCallbacks);
            }
        }
    }

    public void saveEvent(IxtelinEvent event) {
        if (event != null) {
            dispatchEvent(event);
            saveEventInDataHandler(event);
        }
    }

    public void dispatchEvent(IxtelinEvent event) {
        String module = event.getModule();
        if (listeners.containsKey(module)) {
            LinkedBlockingQueue<EventListener> registeredCallbacks = listeners.get(module);
            if (registeredCallbacks != null) {
                // Listeners run on the caller's thread before saveEvent queues the event, so a
                // slow listener delays storage.
                for (EventListener listener : registeredCallbacks) {
                    listener.onEvent(event);
                }
            }
        }
    }

    public void saveEventInDataHandler(IEvent event) {
        SDKController.getInstance().getDataHandler().addDataToQueue(event);
    }
}
