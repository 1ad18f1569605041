/*
 * Central singleton that ties the SDK's parts together. initialize stores the app id and
 * preferences on the caller's thread, then on a new background thread sets up the components and
 * reads the config. If the SDK is enabled, it loads the plugins listed in the plugins.json asset
 * by reflection and starts the first session. After that, sessions are bracketed by startSession
 * and endSession, and the timer's running state marks whether a session is open. Events are
 * stamped with the current chunk id and collected in the shared Chunk; ending a session passes the
 * chunk's JSON through every plugin and hands it to the DataReporter. The "Apx_Prefs" preferences
 * hold a comma-separated list of session ids and counters for session numbers and incident ids.
 */
package com.ixtelin.androidsdk.core.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtelin.androidsdk.core.InitCallback;
import com.ixtelin.androidsdk.core.chunking.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.datahandler.CoreDataHandler;
import com.ixtelin.androidsdk.core.eventhandler.EventManager;
import com.ixtelin.androidsdk.core.pluginmanager.IxtelinPlugin;
import com.ixtelin.androidsdk.core.pluginmanager.IxtelinPluginCallback;
import com.ixtelin.androidsdk.core.threading.ApxThreadManager;
import com.ixtelin.androidsdk.core.threading.IIxtelinTimerTask;
import com.ixtelin.androidsdk.core.utils.ActivityChangeListener;
import com.ixtelin.androidsdk.core.utils.ActivityMonitor;
import com.ixtelin.androidsdk.core.utils.ApplicationStateNotifier;
import com.ixtelin.androidsdk.core.utils.ApxExceptionLogger;
import com.ixtelin.androidsdk.core.utils.IxtelinTimer;
import com.ixtelin.androidsdk.core.utils.ConfigReader;
import com.ixtelin.androidsdk.core.utils.DataReporter;
import com.ixtelin.androidsdk.core.utils.Logger;
import com.ixtelin.androidsdk.core.utils.NetworkUtils;
import com.ixtelin.androidsdk.core.utils.SessionMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKController {

    private static final String TAG = SDKController.class.getSimpleName();
    /**
     * Set to true only on the initialization thread, after setup and the first session start
     * complete; the exception path sets it back to false.
     */
    private boolean isSdkInitialized;
    /**
     * Created lazily by getInstance and returned for every later call.
     */
    private static SDKController controller;
    /**
     * Registry keyed by each entry's "name" in plugins.json. loadPlugin fills it, and
     * initializePlugins removes a plugin whose initialize fails. Start, stop, getJson and
     * removeSession walk it in HashMap order, so plugins get no defined order among themselves.
     */
    private HashMap<String, IxtelinPlugin> plugins = new HashMap<>();
    private String applicationID;
    /**
     * Derived in updateSessionIdInPrefs from the length of the stored id list; true only when that
     * list holds a single id.
     */
    private boolean isFirstSession;
    /**
     * Assigned in initialize before the background task is posted; every method that reads or
     * writes preferences needs initialize to have run first.
     */
    private SharedPreferences sdkPreferences;
    private ConfigReader configReader = new ConfigReader();
    private NetworkUtils networkUtils = new NetworkUtils();
    private CoreDataHandler coreDataHandler = new CoreDataHandler();
    private ApxThreadManager threadManager = new ApxThreadManager();
    private IxtelinTimer timer = new IxtelinTimer();
    private Chunk chunk = new Chunk();
    private EventManager eventManager = new EventManager();
    private ApplicationStateNotifier appStateNotifier = new ApplicationStateNotifier();
    private ActivityMonitor activityMonitor = new ActivityMonitor();
    private DataReporter dataReporter = new DataReporter();
    private ApxExceptionLogger exceptionLogger = new ApxExceptionLogger();
    private SessionMonitor sessionMonitor = new SessionMonitor();

    /**
     * Private so that instances come only from getInstance.
     */
    private SDKController() {

    }

    public static SDKController getInstance() {
        if (controller == null) {
            controller = new SDKController();
        }
        return controller;
    }

    /**
     * Prefs and the app id are set before this returns, but the rest of setup runs on the new
     * "IxtelinSDKThread", so the callback fires on that thread and not the caller's.
     */
    public void initialize(String applicationId, final Context context, final InitCallback callback) {
        // Each call to initialize starts its own thread, and the setup task below runs on its
        // looper.
        HandlerThread handlerThread = new HandlerThread("IxtelinSDKThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        this.applicationID = applicationId;
        sdkPreferences = context.getSharedPreferences("Apx_Prefs", Context.MODE_PRIVATE);

        Runnable sdkInitializationTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // These five components are set up before the enabled check, so stopController
                    // has an initialized notifier to stop in the disabled case as well.
                    appStateNotifier.initialize(context);
                    coreDataHandler.initialize(context);
                    chunk.initialize(context);
                    networkUtils.initialize(context, true);
                    configReader.initialize(context);

                    // When the config disables the SDK, none of the later components start, the
                    // notifier and timer are stopped, and only the error callback runs.
                    if (configReader.isSDKEnabled()) {
                        threadManager.initialize();
                        activityMonitor.initialize();
                        exceptionLogger.initialize();
                        timer.initialize(configReader.getTickIntervalInMillis());
                        // An IOException or a top-level JSONException from reading plugins.json
                        // escapes to the catch below and aborts initialization; a failure inside a
                        // single plugin is handled within initializePlugins.
                        initializePlugins(context);
                        dataReporter.initialize();
                        sessionMonitor.initialize(configReader.getOverallConfig());

                        // Starts the first session only after every component, plugins included,
                        // has been initialized.
                        start(context);

                        isSdkInitialized = true;
                        Logger.i(TAG, "IxtelinSDK initialization successful");
                        callback.success();
                    } else {
                        stopController(context);
                        callback.error();
                    }
                } catch (Exception e) {
                    stopController(context);
                    isSdkInitialized = false;
                    callback.error();
                }
            }
        };

        // initialize returns before setup finishes; callers learn the outcome only through the
        // callback.
        handler.post(sdkInitializationTask);
    }

    /**
     * Opens the first session of a launch. Unlike startSession, it neither resets the chunk nor
     * creates a new session id: it uses whatever id the chunk already reports. It also does not
     * start the thread manager or the timer.
     */
    private void start(final Context context) {
        coreDataHandler.start(context, chunk.getSessionId());
        chunk.start();
        chunk.setMaxEventCount(configReader.getOverallConfig());
        chunk.setLaunchType("normal");
        saveInfoAndStartPlugins(context);

        // The id is appended to the stored list after the plugins have started, and isFirstSession
        // is recomputed from that list.
        updateSessionIdInPrefs();
    }

    /**
     * Only the app state notifier and the timer are stopped; the other components set up before a
     * failure are left as they are.
     */
    private void stopController(final Context context) {
        appStateNotifier.stop(context);
        timer.stop();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initializePlugins(Context context) throws IOException, JSONException {
        // The asset is read into a buffer sized by available() and decoded as UTF-8. The expected
        // shape is an object with a "plugins" array whose entries each have "name" and "class"
        // strings.
        InputStream is = context.getAssets().open("plugins.json");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        // This local array shadows the field, so the registry is reached through this.plugins
        // below.
        JSONArray plugins = new JSONObject(json).getJSONArray("plugins");
        int length = plugins.length();
        for (int index = 0; index < length; index++) {
            // Stays null if loadPlugin throws, so the removals in the catch blocks then match no
            // registered entry.
            IxtelinPlugin plugin = null;
            try {
                JSONObject pluginJson = plugins.getJSONObject(index);
                plugin = loadPlugin(pluginJson);
                if (plugin != null) {
                    // The plugin is already in the registry at this point, so if initialize throws
                    // it is taken out again below and gets no later calls.
                    plugin.initialize(context, configReader.getOverallConfig());
                }
            } catch (ReflectiveOperationException e) {
                Logger.e(TAG, "Failed to initialize the plugin due to: " + e.getMessage());
            } catch (JSONException e) {
                // values().remove drops the first entry whose value equals this plugin; the loop
                // then goes on to the next entry.
                this.plugins.values().remove(plugin);
                Logger.e(TAG, "Failed to initialize the plugin due to: " + e.getMessage());
            } catch (Exception e) {
                this.plugins.values().remove(plugin);
                Logger.e(TAG, "Failed to initialize the plugin due to: " + e.getMessage());
            }
        }
    }

    /**
     * The class must implement IxtelinPlugin and have a no-arg constructor. Other classes yield null
     * and are not registered; a repeated name replaces the earlier plugin.
     */
    public IxtelinPlugin loadPlugin(JSONObject pluginJson) throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        String name = pluginJson.getString("name");
        Class<?> cls;
        String className = pluginJson.getString("class");
        IxtelinPlugin ixtelinPlugin = null;
        if (className == null) return ixtelinPlugin;
        // Throws ClassNotFoundException for an unknown class name, which initializePlugins catches
        // as a ReflectiveOperationException.
        cls = Class.forName(className);
        if (cls != null && IxtelinPlugin.class.isAssignableFrom(cls)) {
            ixtelinPlugin = (IxtelinPlugin) cls.newInstance();
            // Registration happens here, before initializePlugins calls initialize, which is why a
            // failed initialize has to remove the entry again.
            plugins.put(name, ixtelinPlugin);
            Logger.i(TAG, "Plugin: " + name + " is initialized");
        }
        return ixtelinPlugin;
    }

    public void registerToPlugin(String name, IxtelinPluginCallback callback) {
        // A null type selects the untyped registerToPlugin overload on the plugin.
        registerToPlugin(name, null, callback);
    }

    /**
     * An unknown plugin name only logs a warning; the callback is dropped without an exception.
     */
    public void registerToPlugin(String pluginName, String type, IxtelinPluginCallback callback) {
        if (plugins.containsKey(pluginName)) {
            IxtelinPlugin plugin = plugins.get(pluginName);
            if (type == null)
                plugin.registerToPlugin(callback);
            else
                plugin.registerToPlugin(type, callback);
        } else {
            Logger.w(TAG, "Failed to register callback to the plugin: " + pluginName);
        }
    }

    public synchronized void startSession(Context context) {
        startSession(context, false);
    }

    /**
     * Both overloads share the instance lock with endSession. While the timer runs, a session is
     * open and this call does nothing.
     */
    public synchronized void startSession(Context context, boolean isRestarted) {
        if (!timer.isTimerRunning()) {
            Logger.d(TAG, "Starting new session.....");

            // The chunk is cleared and a new id is created first, so the id written to preferences
            // and handed to the data handler is the new one.
            chunk.resetChunkData();
            String newSessionId = chunk.createNewSession();
            updateSessionIdInPrefs();

            threadManager.start();
            timer.start();
            coreDataHandler.start(context, newSessionId);
            // Records whether this session followed a restart; any other call records "normal".
            chunk.setLaunchType(isRestarted ? "restart" : "normal");
            saveInfoAndStartPlugins(context);
        }
    }

    /**
     * The steps that every session, the first of a launch included, takes once its data handler
     * is started.
     */
    private void saveInfoAndStartPlugins(Context context) {
        // App and device info are saved at the start of every session, before any plugin starts.
        eventManager.saveEventInDataHandler(chunk.getAppInfo());
        eventManager.saveEventInDataHandler(chunk.getDeviceInfo());

        for (Map.Entry<String, IxtelinPlugin> entry : plugins.entrySet()) {
            IxtelinPlugin plugin = entry.getValue();
            plugin.start(context);
        }
    }

    /**
     * Does nothing unless the timer is running, so a second call in a row has no effect.
     */
    public synchronized void endSession() {
        if (timer.isTimerRunning()) {
            Logger.d(TAG, "Ending current session.....");

            // Navigation is ended first so that its event is part of the chunk sent next. The
            // chunk is sent before the timer stops, because the send computes the session duration
            // from the current tick.
            activityMonitor.endNavigation();
            sendChunkToServer();
            threadManager.stop();
            timer.stop();
            timer.resetTimer();
            coreDataHandler.stop();

            for (Map.Entry<String, IxtelinPlugin> entry : plugins.entrySet()) {
                IxtelinPlugin plugin = entry.getValue();
                plugin.stop();
            }
        }
    }

    /**
     * Logs the message at warning level, then hands the type and exception to the exception
     * logger.
     */
    public void logException(String type, Exception e) {
        Logger.w(TAG, e.getMessage());
        exceptionLogger.logException(type, e);
    }

    /**
     * Stores count + 1; callers pass the value they just read. apply and commit both write the
     * same edit, and commit's result is ignored.
     */
    private void incrementCountInPrefs(String type, long count) {
        SharedPreferences.Editor editor = getSdkPreferences().edit();
        editor.putLong(type, count + 1);
        editor.apply();
        editor.commit();
    }

    /**
     * Example: stored "" with session "a" gives "a", a count of 1, and isFirstSession true; stored
     * "a" with session "b" gives "a,b", a count of 2, and false. Ids are not checked for
     * duplicates, so appending "a" again gives "a,a" and a count of 2.
     */
    private void updateSessionIdInPrefs() {
        String sessionId = sdkPreferences.getString("session_ids", "");
        if (sessionId.isEmpty()) {
            sessionId = sessionId.concat(chunk.getSessionId());
        } else {
            sessionId = sessionId.concat(",").concat(chunk.getSessionId());
        }
        int sessionCount = sessionId.split(",").length;
        SharedPreferences.Editor editor = sdkPreferences.edit();
        editor.putString("session_ids", sessionId);
        editor.apply();
        isFirstSession = !(sessionCount > 1);
    }

    /**
     * The incident id and the current epoch milliseconds are concatenated with no separator; for
     * example, incident 7 at 12345 ms gives "712345".
     */
    public String createObservationId() {
        return String.valueOf(getNewIncidentId()) + new Date().getTime();
    }

    /**
     * Converts a tick count to milliseconds; for example, an interval of 1000 ms and 5 ticks gives
     * 5000.
     */
    public long getTickIntervalInMilliseconds(int viewTrackingTicks) {
        return configReader.getTickIntervalInMillis() * viewTrackingTicks;
    }

    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * The public entry point always sends as non-fatal.
     */
    public void sendChunkToServer() {
        sendChunkToServer(false);
    }

    /**
     * An empty chunk is only logged and is not reset. Otherwise the duration and session info are
     * recorded, and each plugin receives the JSON and returns the version passed to the next
     * plugin. The event queue is then flushed, chunk_meta is saved when the send is fatal, and the
     * chunk is sent and reset. A JSONException skips both sending and resetting, so the collected
     * data stays in the chunk.
     */
    private void sendChunkToServer(boolean isFatal) {
        if (!chunk.isEmpty()) {
            chunk.setDuration(getCurrentTime());
            eventManager.saveEventInDataHandler(chunk.getSessionInfo());
            try {
                JSONObject chunkData = chunk.getJson();
                for (Map.Entry<String, IxtelinPlugin> entry : plugins.entrySet()) {
                    IxtelinPlugin ixtelinPlugin = entry.getValue();
                    chunkData = ixtelinPlugin.getJson(chunkData, false);
                }

                coreDataHandler.flushEventQueue();
                if (isFatal) {
                    coreDataHandler.saveChunk(chunkData.getJSONObject("chunk_meta"), chunk.getSessionId(), isFirstSession());
                }
                dataReporter.sendChunkToServer(chunk.getSessionId(), chunkData, chunk.getChunkId(), false);
                chunk.resetChunkData();
            } catch (JSONException je) {
                je.printStackTrace();
                SDKController.getInstance().logException("c_s_chk", je);
            }
        } else {
            Logger.w(TAG, "Discarding empty chunk");
        }
    }

    public void saveNavigation(NavigationEvent navigation) {
        // The chunk id is stamped before the event is added, so each event carries the id of the
        // chunk it belongs to.
        navigation.setChunkId(chunk.getChunkId());
        this.chunk.addNavigationEvent(navigation);
    }

    public void saveSystemEvent(SystemEvent systemEvent) {
        systemEvent.setChunkId(chunk.getChunkId());
        this.chunk.addSystemEvent(systemEvent);
    }

    public void logAppEvent(String eventName, HashMap<String, String> data) {
        // The event time comes from getCurrentTime, which is tick-based seconds and not the wall
        // clock.
        AppEvent appEvent = new AppEvent(getCurrentTime(), eventName, data);
        appEvent.setChunkId(chunk.getChunkId());
        this.chunk.addAppEvent(appEvent);
    }

    public void registerForActivityChanges(ActivityChangeListener appChangeListener) {
        appStateNotifier.registerActivityLifecycleCallbacks(appChangeListener);
    }

    public void deregisterForActivityChanges(ActivityChangeListener appChangeListener) {
        appStateNotifier.deregisterActivityLifecycleCallbacks(appChangeListener);
    }

    public void registerForAppStateChanges(ApplicationStateNotifier.IVisibilityListener listener) {
        this.appStateNotifier.addVisibilityListener(listener);
    }

    public void deregisterForAppStateChanges(ApplicationStateNotifier.IVisibilityListener listener) {
        this.appStateNotifier.removeVisibilityListener(listener);
    }

    public void sendExceptions(String data) {
        dataReporter.sendExceptions(data);
    }

    public void scheduleRecurringTask(IIxtelinTimerTask task) {
        // The task is handed to the thread manager along with whether the timer is currently
        // running.
        threadManager.scheduleRecurringTask(task, timer.isTimerRunning());
    }

    /**
     * Example: stored "a,b,c" without "b" builds "a,c," and the trim leaves "a,c". An empty stored
     * list splits to one empty string, which builds "," and trims to "".
     */
    private void removeSessionFromPrefs(String sessionId) {
        String sessionsListFromPrefs = sdkPreferences.getString("session_ids", "");
        String[] sessionIds = sessionsListFromPrefs.split(",");
        sessionsListFromPrefs = "";
        for (String session : sessionIds) {
            if (!session.equals(sessionId)) {
                sessionsListFromPrefs = sessionsListFromPrefs.concat(session).concat(",");
            }
        }
        // Drop the trailing separator; the list is empty when the last session was removed
        if (sessionsListFromPrefs.endsWith(",")) {
            sessionsListFromPrefs = sessionsListFromPrefs.substring(0, sessionsListFromPrefs.lastIndexOf(","));
        }
        SharedPreferences.Editor editor = sdkPreferences.edit();
        editor.putString("session_ids", sessionsListFromPrefs);
        editor.apply();
    }

    /**
     * The session is removed from the data handler, then from each plugin, and finally from the
     * stored id list; isFirstSession is not recomputed here.
     */
    public void removeSession(String sessionId) {
        coreDataHandler.remove(sessionId);
        for (Map.Entry<String, IxtelinPlugin> entry : plugins.entrySet()) {
            IxtelinPlugin plugin = entry.getValue();
            plugin.removeSession(sessionId);
        }
        removeSessionFromPrefs(sessionId);
        Logger.i(TAG, "Removed session: " + sessionId);
    }

    /**
     * The token goes to the chunk and is persisted under the key that getDeviceToken reads back.
     */
    public void setPushRegistrationToken(String token) {
        chunk.setDeviceToken(token);
        SharedPreferences.Editor apxSharedPrefEditor = sdkPreferences.edit();
        apxSharedPrefEditor.putString("device_registration_token", token);
        apxSharedPrefEditor.apply();
    }

    public void reportCustomError(String errorName, HashMap<String, String> customAttrs, Exception exception) {
        chunk.reportCustomError(errorName, customAttrs, exception);
    }

    public void setUserIdentifier(String identifier) {
        chunk.setUserIdentifier(identifier);
    }

    public void setUserAttributes(HashMap<String, String> customInfo) {
        chunk.saveUserAttributes(customInfo);
    }

    public void setSessionAttributes(String key, String value, HashMap<String, String> customInfo) {
        chunk.saveSessionAttributes(key, value, customInfo);
    }

    public void setCustomPushRegistrationToken(String token) {
        chunk.setCustomPushRegistrationToken(token);
    }

    public void setAcquisitionSource(String source) {
        chunk.setUserAcquisitionSource(source);
    }

    /**
     * Ends the navigation in progress and begins one for the named view.
     */
    public void setCurrentViewName(String viewName) {
        activityMonitor.endNavigation();
        activityMonitor.startNavigation(viewName, viewName);
    }

    public NetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    public AppInfo getAppInfo() {
        return chunk.getAppInfo();
    }

    public DeviceInfo getDeviceInfo() {
        return chunk.getDeviceInfo();
    }

    public String getDeviceToken() {
        // Returns null until a token has been stored.
        return sdkPreferences.getString("device_registration_token", null);
    }

    public SharedPreferences getSdkPreferences() {
        return sdkPreferences;
    }

    /**
     * Returns a new Handler on the main looper each time it is called.
     */
    public Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public CoreDataHandler getDataHandler() {
        return coreDataHandler;
    }

    public double getTickInterval() {
        return configReader.getTickInterval();
    }

    /**
     * The stored value is the last number handed out: stored 0 writes 1 and returns 1, and the
     * next call returns 2.
     */
    public long getNewSessionNumber() {
        long sessionNumber = getSdkPreferences().getLong("session_number", 0l);
        incrementCountInPrefs("session_number", sessionNumber);
        return ++sessionNumber;
    }

    /**
     * Works like getNewSessionNumber with its own counter, so ids run 1, 2, 3 across launches.
     */
    private long getNewIncidentId() {
        long observationId = getSdkPreferences().getLong("incident_id", 0l);
        incrementCountInPrefs("incident_id", observationId);
        return ++observationId;
    }

    public String getNetworkType() {
        return getNetworkUtils().getNetworkType();
    }

    public String getApplicationID() {
        return this.applicationID;
    }

    public String getProcessName() {
        return coreDataHandler.getProcessName();
    }

    public long getRetryWindowTime() {
        return configReader.getRetryWindowTime();
    }

    public String getConfigId() {
        return configReader.getConfigId();
    }

    public long getCurrentTick() {
        return timer.getCurrentTick();
    }

    /**
     * Elapsed session time in seconds, as ticks multiplied by the interval; for example, 30 ticks
     * at 0.5 gives 15.0.
     */
    public double getCurrentTime() {
        return getCurrentTick() * getTickInterval();
    }

    public String getSessionId() {
        return chunk.getSessionId();
    }

    public boolean isSdkInitialized() {
        return isSdkInitialized;
    }

    public String getServicePathFor(String savedPath) {
        return configReader.getServicePathFor(savedPath);
    }

    /**
     * Same plugin chain as the send path but with true as the flag. A plugin that throws
     * JSONException is skipped, and the JSON from the previous plugin carries on to the next one.
     */
    public JSONObject getJsonFromPlugins(JSONObject chunkData) {
        for (Map.Entry<String, IxtelinPlugin> entry : plugins.entrySet()) {
            IxtelinPlugin ixtelinPlugin = entry.getValue();
            try {
                chunkData = ixtelinPlugin.getJson(chunkData, true);
            } catch (JSONException e) {
                Logger.w(TAG, "Failed to get the Json from Plugin: " + entry.getKey());
            }
        }
        return chunkData;
    }

    public String getChunkId() {
        return this.chunk.getChunkId();
    }

    public JSONObject getUserAttributes() {
        return this.chunk.getUserAttributes();
    }

    public JSONObject getSessionAttributes() {
        return this.chunk.getSessionAttributes();
    }

    public JSONArray getAppEvents() {
        return chunk.getAppEvents();
    }

    public void addBackgroundTime(double timeSpentInBgSeconds) {
        double tickInterval = getTickInterval();
        // Truncates to whole ticks, e.g. 2.3 s with an interval of 1.0 gives 2 ticks. Both values
        // are in seconds.
        long ticksInBg = (long) (timeSpentInBgSeconds / tickInterval);
        // The same whole-tick count goes to both the timer and the current navigation, so both
        // include the background time.
        this.timer.addBgTimeToTimer(ticksInBg);
        this.activityMonitor.addBgTimeToNavigation(ticksInBg);
    }

    public void addAdditionalData(String key, Object value) throws JSONException {
        this.chunk.addDataToReservedFields(key, value);
    }

    /**
     * Starts only the timer, without the rest of the session setup. Because startSession checks
     * whether the timer is running, a later startSession call then does nothing.
     */
    public void startTimer() {
        timer.start();
    }

    public void updateLaunchTime() {
        // Uses wall-clock epoch milliseconds, unlike the tick-based times used elsewhere in this
        // class.
        this.chunk.getSessionInfo().setAppLaunchTime(System.currentTimeMillis());
    }
}
