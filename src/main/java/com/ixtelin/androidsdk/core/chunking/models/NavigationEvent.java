/*
 * Records a screen transition as a navigation id, a title, a transition time and a duration. Both
 * times are kept as whole counts of ticks of the SDK controller's tick interval. The four-argument
 * constructor, deserialize and setTime divide incoming time values by the interval and truncate
 * the result. getJSONData and getTime multiply back, so any part smaller than one tick is lost.
 * The database row stores the raw tick counts.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationEvent extends IxtelinEvent {
    static final private String TAG = NavigationEvent.class.getSimpleName();
    private long createdTime = -1;
    private String navigationId = null;
    private long transitionTime = 0;
    private long duration = -1;
    private String activityTitle = null;
    /**
     * Read once when the object is created. The four-argument constructor, deserialize and setTime
     * read it again, so each conversion uses the interval that is current at that moment.
     */
    private double tickInterval = SDKController.getInstance().getTickInterval();

    public NavigationEvent() {
    }

    /**
     * Here transitionTime is taken as ticks already and is not divided. The title stays null and
     * the duration stays -1.
     */
    public NavigationEvent(String navigationId, long transitionTime) {
        this.navigationId = navigationId;
        this.transitionTime = transitionTime;
    }

    public NavigationEvent(String navigationId, String title, double transitionTime, double duration) {
        tickInterval = SDKController.getInstance().getTickInterval();
        this.navigationId = navigationId;
        this.activityTitle = title;
        // With an interval of 0.1, a transition time of 2.57 gives (long) 25.7 = 25 ticks, which
        // reads back as 25 × 0.1, about 2.5.
        this.transitionTime = (long) (transitionTime / tickInterval);
        this.duration = (long) (duration / tickInterval);

    }

    @Override
    public JSONObject getJSONData() {
        JSONObject navigationItem = new JSONObject();
        try {
            // A null id or title is replaced by "unknown" in the field itself. After this call,
            // getContentValues and getEventName also see "unknown".
            navigationId = (navigationId != null) ? navigationId : "unknown";
            navigationItem.put("navigation_id", navigationId);

            activityTitle = (activityTitle != null) ? activityTitle : "unknown";
            navigationItem.put("name", activityTitle);

            navigationItem.put("transition_time", transitionTime * tickInterval);
            // If the duration was never set, it is -1 ticks and comes out as minus one interval.
            navigationItem.put("duration", duration * tickInterval);
        } catch (JSONException e) {
            SDKController.getInstance().logException("ne_g_jd", e);
        }

        return navigationItem;
    }

    @Override
    public String getEventName() {
        return activityTitle;
    }

    @Override
    public double getTime() {
        return transitionTime * tickInterval;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // Stored in ticks; the store multiplies them by the tick interval when it reads them back.
        contentValues.put("transition_time", transitionTime);
        contentValues.put("name", activityTitle);
        contentValues.put("navigation_id", navigationId);
        contentValues.put("duration", duration);
        contentValues.put("chunk_id", chunkId);
        return contentValues;
    }

    @Override
    public String getModule() {
        return "NavigationEvent";
    }

    @Override
    public void setChunkId(String id) {
        chunkId = id;
    }


    @Override
    public void deserialize(JSONObject event) throws JSONException {
        tickInterval = SDKController.getInstance().getTickInterval();
        navigationId = event.getString("navigation_id");
        activityTitle = event.getString("name");
        transitionTime = (long) (event.getDouble("transition_time") / tickInterval);
        // Both times are truncated to whole ticks, so a trip out through getJSONData and back in
        // can lose up to one tick.
        duration = (long) (event.getDouble("duration") / tickInterval);

    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }


    /**
     * Takes a count of ticks, not a time value, unlike the four-argument constructor.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    /**
     * Updates only the transition time, converting it to ticks the same way deserialize does.
     */
    public void setTime(JSONObject event) throws JSONException {
        tickInterval = SDKController.getInstance().getTickInterval();
        transitionTime = (long) (event.getDouble("transition_time") / tickInterval);
    }
}
