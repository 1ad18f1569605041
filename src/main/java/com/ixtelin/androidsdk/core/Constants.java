/*
 * Collects the shared string keys and labels the SDK uses, grouped by topic under the existing
 * section comments, along with the server base URL, the config request path and a numeric SDK
 * version. Every member is public static final and set from a literal, so each is a compile-time
 * constant that Java copies into the classes that read it. Code compiled against an older value
 * keeps that value until it is recompiled.
 */
package com.ixtelin.androidsdk.core;

/**
 * The class declares no constructor, so Java supplies a public no-argument one. Only static fields
 * are present, so instances carry no state.
 */
public class Constants {
    /**
     * The URL has no trailing slash, while SERVER_GET_CONFIG starts with one and ends with
     * "appId=". SERVER_URL + SERVER_GET_CONFIG + an app id therefore gives one slash between host
     * and path, and puts the id right after the equals sign as the query value.
     */
    public static final String SERVER_URL = "https://sdk-server.example";

    public static final String CHUNK_RETRY_WINDOW = "chunk_retry_window";
    // APX Constants
    public static final String APX_PREFS = "Apx_Prefs";

    // Builds
    // Keep the SDK_VERSION_NUMBER Double for Comparison
    public static final double SDK_VERSION_NUMBER = 205;

    // BackGround Recorder Constants
    public static final String RESTART = "restart";
    public static final String ENABLE = "enable";
    public static final String TICK_INTERVAL = "tick_interval";
    /**
     * Differs from TICK_INTERVAL only by the missing underscore, so the two are separate keys and
     * a value stored under one is not found under the other.
     */
    public static final String TICKINTERVAL = "tickinterval";
    public static final String MAX_CHUNK_EVENT_COUNT = "max_chunk_event_count";
    public static final String MAX_INACTIVE_SESSION_TIME = "max_inactive_session_time";
    public static final String ARCHIVE_PERIOD = "archive_period";
    /**
     * The constant's name and its text differ: the key actually written or looked up is the plural
     * "reporting_times".
     */
    public static final String CHUNK_TIME = "reporting_times";
    public static final String LAUNCH_TIME = "launch_time";
    public static final String SDK_START_TIME = "sdk_start_time";

    // SDK Version
    public static final String SDK_INFO = "sdk_info";
    public static final String PLATFORM = "platform";
    public static final String PLUGINS = "plugins";
    public static final String SDK_VERSION = "sdk_version";

    // Request Attributes
    public static final String GET = "GET";
    /**
     * Uppercase, since HTTP method tokens are case-sensitive.
     */
    public static final String POST = "POST";

    // Charset
    public static final String UTF_8 = "UTF-8";

    // Response Attributes
    public static final String DETAILS = "details";
    public static final String OBSERVATION = "observation";

    // Attributes
    public static final String ID = "id";
    public static final String LOGS_PATH = "logs_path";
    public static final String SERVICE_PATHS = "service_paths";
    public static final String CHUNKS_PATH = "chunks_path";
    public static final String SESSION_IDS = "session_ids";
    /**
     * Begins with a capital letter, unlike the other keys here. String keys match
     * case-sensitively, so "modules" would not find it.
     */
    public static final String MODULES = "Modules";
    public static final String SESSION_ATTR = "session";
    public static final String USER_ATTR = "user";
    public static final String CHUNK_ATTR = "chunk";
    public static final String SESSION_ATTRS = "session_attributes";
    public static final String USER_ATTRS = "user_attributes";
    /**
     * Same text as USER_ATTRS, so both constants name one key. Editing either constant alone makes
     * them diverge.
     */
    public static final String USER_ATTRIBUTES = "user_attributes";
    public static final String CHUNK_ATTRS = "chunk_attributes";

    // App Attributes
    public static final String VERSION = "app_version";
    public static final String BUNDLE_ID = "bundle_id";
    public static final String PROCESS_NAME = "process_name";
    public static final String APP_MODE = "app_mode";
    public static final String APP_NAME = "app_name";

    // Device Attributes
    public static final String DEVICE_INFO = "device_info";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String DIMENSIONS = "dimensions";
    /**
     * Same text as ID ("id"), so a device id stored under this key cannot sit beside another "id"
     * field in the same object.
     */
    public static final String DEVICE_UUID = "id";
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE_TOKEN = "device_registration_token";
    public static final String CUSTOM_REG_TOKEN = "custom_device_registration_token";
    public static final String CUSTOM_USER_ID = "custom_user_id";

    public static final String HARDWARE_MODEL = "hardware_model";

    // SDK Build Modes
    public static final String PRODUCTION_MODE = "Production";
    /**
     * These labels are mixed case, and "Dev-test" contains a hyphen. An equals comparison is
     * exact, so any text compared against them must match spelling and case.
     */
    public static final String DEV_TEST_MODE = "Dev-test";
    public static final String BETA_MODE = "Beta";
    public static final String EMULATOR_MODE = "Emulator";
    public static final String MONITORING = "Monitoring";

    // App Events
    public static final String APP_INFO = "app_info";
    public static final String USER_INFO = "user_info";
    public static final String TOP_NAVIGATION_DETAILS = "top_navigation_details";
    public static final String APP_EVENTS = "app_events";
    public static final String NAVIGATION_EVENTS = "navigation_events";
    public static final String SYSTEM_EVENTS = "system_events";
    public static final String ADDITIONAL_INFO = "additional_info";

    public static final String CHUNK_META = "chunk_meta";
    public static final String HEALTH_SNAPSHOT = "health_snapshot";

    // Chunk Info
    public static final String CHUNK_ID = "chunk_id";
    public static final String CONFIG_ID = "config_id";
    public static final String CHUNK_DETAILS = "chunk_details";
    /**
     * The text is just "number", with no chunk prefix, so it is only unambiguous inside the
     * chunk's own details.
     */
    public static final String CHUNK_NUMBER = "number";

    // Session Events
    public static final String TOTAL_SESSION_DURATION = "total_duration";
    /**
     * Shares the text "duration" with DURATION further down, while the session total uses the
     * separate key "total_duration".
     */
    public static final String SESSION_DURATION = "duration";
    public static final String SESSION_NUMBER = "session_number";
    public static final String IS_FIRST_SESSION = "is_first_session";

    // Common Event Attributes
    public static final String RESERVED_FIELDS = "reserved_fields";
    public static final String NAVIGATION_ID = "navigation_id";

    public static final String ACQUISITION_SOURCE = "acquisition_source";
    public static final String APP_ID = "app_id";
    /**
     * The Unix epoch instant in ISO 8601 form with milliseconds and a Z (UTC) suffix. A parser for
     * the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with UTC reads it as time zero, which is 0 ms.
     */
    public static final String DEFAULT_DATE = "1970-01-01T00:00:00.000Z";

    // Event Attributes
    public static final String TIME = "time";
    public static final String TIME_OF_OCCURRENCE = "time_of_occurrence";
    public static final String NAME = "name";
    public static final String SPECIFIC_DETAILS = "specific_details";
    public static final String ABSOLUTE_TIME_OF_OCCURRENCE = "absolute_time_of_occurrence";

    // System Events
    public static final String INSTALLATION_TIME = "installation_time";

    // Navigation Events
    public static final String CLASS = "class";
    public static final String BACKGROUND_TIME = "background_time";
    public static final String STARTUP_TIME = "startup_time";
    public static final String IS_BACKGROUND = "is_background";
    /**
     * The key text "launch_time_string" differs from the constant's name. LAUNCH_TIME is a
     * separate key, "launch_time".
     */
    public static final String LAUNCH_START_TIME_STRING = "launch_time_string";
    public static final String TRANSITION_TIME = "transition_time";
    public static final String ASSOCIATED_NAV_EVENT = "associated_nav_event";
    public static final String ASSOCIATED_EVENT = "associated_event";

    // System Event Names
    public static final String NORMAL = "normal";

    // User Events // Interactions

    public static final String ABSOLUTE_TIME = "absolute_time";
    public static final String INCIDENTS = "incidents";
    public static final String ASSOCIATED_USR_EVENT = "associated_usr_event";
    public static final String INCIDENT_TYPE = "incident_type";
    public static final String INCIDENT_ID = "incident_id";
    public static final String LAUNCH_TYPE = "launch_type";
    public static final String IS_FATAL = "is_fatal";
    public static final String INCIDENT_SPECIFIC_DETAILS = "incident_specific_details";

    public static final String DURATION = "duration";
    public static final String SESSION_INFO = "session_info";
    public static final String SESSION_ID = "session_id";

    // Events
    public static final String NAVIGATION_EVENT = "NavigationEvent";
    /**
     * Event type names use PascalCase, unlike the lowercase snake_case field keys above, so they
     * are values rather than keys.
     */
    public static final String SYSTEM_EVENT = "SystemEvent";
    public static final String APP_EVENT = "AppEvent";

    /**
     * App state labels, uppercase and distinct from the lowercase "is_background" key.
     */
    public static final String FOREGROUND = "FOREGROUND";
    public static final String BACKGROUND = "BACKGROUND";

    // APX_CUSTOM_ERROR
    public static final String CUSTOM_ERROR = "APXCustomError";

    // BUILDER
    public final static String SERVER_GET_CONFIG = "/v2/api/config?appId=";

}
