/*
 * Supplies the SDK's built-in default configuration as one JSON document held in Java string
 * literals, with no parsing, file or network access of its own. The document has a "Monitoring"
 * object of per-metric entries, a "Modules" object, top-level scalar settings, and "service_paths"
 * and "packages_config" objects. Each module entry carries an enable flag, an "observations" array
 * of dotted names and an "observation_params" object of numbers. The constructor stores the text
 * in a field and getConfiguration returns a literal with the same content, so either gives the
 * same document and no call order is required.
 */
package com.ixtelin.androidsdk.core.utils;

/**
 * configuration helper for having the default configuration info
 */

public class DefaultConfig {

    /**
     * Set once in the constructor to the full default JSON text; being final and a String, it
     * holds exactly that text for the lifetime of the instance.
     */
    private final String configuration;

    /**
     * Takes no input, so every instance holds the same document; nothing is read from disk, the
     * network or Android resources here.
     */
    public DefaultConfig() {
        // The pieces are compile-time constants, so the compiler joins them into one string. Each
        // piece ends in \n, so the text keeps its line breaks and two-space indentation. Inner
        // quotes are escaped as \", which makes the result standard JSON. Keys and names are
        // strings, flags are true or false, and every setting is a number except config_id and the
        // service_paths entries. JSON object members carry no order for standard parsers, so
        // reordering entries changes only the text, not the data.
        configuration = "{\n" +
                "  \"Monitoring\": {\n" +
                "    \"CPUSystem\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkSendPackets\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkStrength\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 10\n" +
                "    },\n" +
                "    \"Disk\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 30\n" +
                "    },\n" +
                "    \"SystemEvents\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"CloudServices\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"NetworkTask\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"MemoryVirtual\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"BatteryUser\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Memory\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Battery\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"UIHierarchy\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 5,\n" +
                "      \"max\": 20,\n" +
                "      \"opt\": 10\n" +
                "    },\n" +
                "    \"BatterySystem\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"FPS\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 10,\n" +
                "      \"opt\": 25\n" +
                "    },\n" +
                "    \"MemoryResidentPeak\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Network\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkSendBytes\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkReceivePackets\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"CPUUser\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Events\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"LaunchTime\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"BatteryIdleWakeups\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Crashes\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"MemoryResident\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"CPU\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkReceiveBytes\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Navigation\": {\n" +
                "      \"enable\": true\n" +
                "    }\n" +
                "  },\n" +
                "  \"Modules\": {\n" +
                "    \"APXHealthModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.HealthModule.CPUUsage\",\n" +
                "        \"Ixtelin.HealthModule.MemoryLeak\",\n" +
                "        \"Ixtelin.HealthModule.MemorySpike\",\n" +
                "        \"Ixtelin.HealthModule.BatteryUsage\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"mem_leak_initial_wait_period\": 50,\n" +
                "        \"bat_start_time\": 20,\n" +
                "        \"mem_spike_closure_tick_time\": 10,\n" +
                "        \"cpu_usage_level2_limit\": 80,\n" +
                "        \"cpu_usage_level1_limit\": 70,\n" +
                "        \"bat_avg_value\": 1,\n" +
                "        \"mem_spike_initial_wait_period\": 100,\n" +
                "        \"mem_spike_error_limit\": 6,\n" +
                "        \"cpu_usage_closure_tick_time\": 8,\n" +
                "        \"mem_leak_level1_limit\": 2000,\n" +
                "        \"mem_leak_closure_tick_time\": 60,\n" +
                "        \"mem_leak_level2_limit\": 1800,\n" +
                "        \"app_mem_leak_percentage_limit\": 50,\n" +
                "        \"mem_spike_observation_footprint_limit\": 40,\n" +
                "        \"mem_spike_warning_limit\": 5,\n" +
                "        \"cpu_usage_sample_count\": 20\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXUserBehaviourModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.UserBehaviourModule.LaunchTime\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"launch_issue_time\": 100,\n" +
                "        \"launch_closure_tick_time\": 10\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXResponsivenessModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.ResponsivenessModule.EventResponsiveness\",\n" +
                "        \"Ixtelin.ResponsivenessModule.AppHang\",\n" +
                "        \"Ixtelin.ResponsivenessModule.UndoObserver\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"responsiveness_ui_change_listen_time\": 55,\n" +
                "        \"app_hang_ui_change_closure_tick_time\": 5,\n" +
                "        \"responsiveness_closure_tick_time\": 100,\n" +
                "        \"responsiveness_standard_time_for_event\": 50,\n" +
                "        \"app_hang_closure_tick_time\": 100,\n" +
                "        \"app_hang_ui_change_listen_time\": 10,\n" +
                "        \"responsiveness_ui_change_closure_tick_time\": 5,\n" +
                "        \"app_hang_no_response_events_limit\": 4,\n" +
                "        \"undo_pattern_detection_time\": 20\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXCrashReporterModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.CrashReporterModule.CrashReport\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \n" +
                "      }\n" +
                "    },\n" +
                "    \"APXUsabilityModule\": {\n" +
                "      \"enable\": false,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.UsabilityModule.LowFPS\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"fps_closure_tick_time\": 4,\n" +
                "        \"fps_warning_limit\": 30,\n" +
                "        \"fps_error_limit\": 15,\n" +
                "        \"fps_sample_count\": 3\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"tickinterval\": 0.10000000149011612,\n" +
                "  \"archive_period\": 10,\n" +
                "  \"send_sessions_on_sdk_start\": true,\n" +
                "  \"max_inactive_session_time\": 18000,\n" +
                "  \"enable\": true,\n" +
                "  \"discard_empty_sessions\": true,\n" +
                "  \"real_time_actions_enabled\": true,\n" +
                "  \"max_chunk_event_count\": 30,\n" +
                "  \"config_id\": \"1234-5678-123456-1234\",\n" +
                "  \"chunk_retry_window\": 1800,\n" +
                "  \"service_paths\": {\n" +
                "    \"chunks_path\": \"/v2/api/chunks?appId=<app-id>\",\n" +
                "    \"logs_path\": \"/v1/api/apps/<app-id>/logs\",\n" +
                "    \"navigation_images_path\": \"/v1/api/apps/<app-id>/navigation-images\"\n" +
                "  },\n" +
                "  \"packages_config\": {\n" +
                "    \"enable\": true\n" +
                "  }\n" +
                "}";
    }

    /**
     * Builds its result from its own literal rather than from the configuration field. A change to
     * the defaults therefore reaches callers only if it is made in this literal, and the
     * constructor's literal must be edited the same way to keep the two copies equal. Each call
     * yields an equal string, so callers can parse it without worrying about another caller having
     * changed it.
     */
    public String getConfiguration() {
        // Monitoring entries take one of two forms. Some carry only "enable", such as Crashes,
        // Events and Navigation. Others carry "enable" together with integer "min", "max" and
        // "opt". Several entries, and APXUsabilityModule, have enable false while still listing
        // their parameters. APXCrashReporterModule's observation_params holds only whitespace,
        // which JSON parses as an empty object. tickinterval is 0.10000000149011612, the
        // single-precision float nearest 0.1 written out at double precision; a parser reading it
        // as a double gets that value, not 0.1. The service_paths strings keep the literal token
        // <app-id>, and this class performs no substitution on it.
        return "{\n" +
                "  \"Monitoring\": {\n" +
                "    \"CPUSystem\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkSendPackets\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkStrength\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 10\n" +
                "    },\n" +
                "    \"Disk\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 30\n" +
                "    },\n" +
                "    \"SystemEvents\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"CloudServices\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"NetworkTask\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"MemoryVirtual\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"BatteryUser\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Memory\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Battery\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"UIHierarchy\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 5,\n" +
                "      \"max\": 20,\n" +
                "      \"opt\": 10\n" +
                "    },\n" +
                "    \"BatterySystem\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"FPS\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 10,\n" +
                "      \"opt\": 25\n" +
                "    },\n" +
                "    \"MemoryResidentPeak\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Network\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkSendBytes\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkReceivePackets\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"CPUUser\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Events\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"LaunchTime\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"BatteryIdleWakeups\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Crashes\": {\n" +
                "      \"enable\": true\n" +
                "    },\n" +
                "    \"MemoryResident\": {\n" +
                "      \"enable\": true,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"CPU\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"NetworkReceiveBytes\": {\n" +
                "      \"enable\": false,\n" +
                "      \"min\": 2,\n" +
                "      \"max\": 8,\n" +
                "      \"opt\": 4\n" +
                "    },\n" +
                "    \"Navigation\": {\n" +
                "      \"enable\": true\n" +
                "    }\n" +
                "  },\n" +
                "  \"Modules\": {\n" +
                "    \"APXHealthModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.HealthModule.CPUUsage\",\n" +
                "        \"Ixtelin.HealthModule.MemoryLeak\",\n" +
                "        \"Ixtelin.HealthModule.MemorySpike\",\n" +
                "        \"Ixtelin.HealthModule.BatteryUsage\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"mem_leak_initial_wait_period\": 50,\n" +
                "        \"bat_start_time\": 20,\n" +
                "        \"mem_spike_closure_tick_time\": 10,\n" +
                "        \"cpu_usage_level2_limit\": 80,\n" +
                "        \"cpu_usage_level1_limit\": 70,\n" +
                "        \"bat_avg_value\": 1,\n" +
                "        \"mem_spike_initial_wait_period\": 100,\n" +
                "        \"mem_spike_error_limit\": 6,\n" +
                "        \"cpu_usage_closure_tick_time\": 8,\n" +
                "        \"mem_leak_level1_limit\": 2000,\n" +
                "        \"mem_leak_closure_tick_time\": 60,\n" +
                "        \"mem_leak_level2_limit\": 1800,\n" +
                "        \"app_mem_leak_percentage_limit\": 50,\n" +
                "        \"mem_spike_observation_footprint_limit\": 40,\n" +
                "        \"mem_spike_warning_limit\": 5,\n" +
                "        \"cpu_usage_sample_count\": 20\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXUserBehaviourModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.UserBehaviourModule.LaunchTime\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"launch_issue_time\": 100,\n" +
                "        \"launch_closure_tick_time\": 10\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXResponsivenessModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.ResponsivenessModule.EventResponsiveness\",\n" +
                "        \"Ixtelin.ResponsivenessModule.AppHang\",\n" +
                "        \"Ixtelin.ResponsivenessModule.UndoObserver\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"responsiveness_ui_change_listen_time\": 55,\n" +
                "        \"app_hang_ui_change_closure_tick_time\": 5,\n" +
                "        \"responsiveness_closure_tick_time\": 100,\n" +
                "        \"responsiveness_standard_time_for_event\": 50,\n" +
                "        \"app_hang_closure_tick_time\": 100,\n" +
                "        \"app_hang_ui_change_listen_time\": 10,\n" +
                "        \"responsiveness_ui_change_closure_tick_time\": 5,\n" +
                "        \"app_hang_no_response_events_limit\": 4,\n" +
                "        \"undo_pattern_detection_time\": 20\n" +
                "      }\n" +
                "    },\n" +
                "    \"APXCrashReporterModule\": {\n" +
                "      \"enable\": true,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.CrashReporterModule.CrashReport\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \n" +
                "      }\n" +
                "    },\n" +
                "    \"APXUsabilityModule\": {\n" +
                "      \"enable\": false,\n" +
                "      \"observations\": [\n" +
                "        \"Ixtelin.UsabilityModule.LowFPS\"\n" +
                "      ],\n" +
                "      \"observation_params\": {\n" +
                "        \"fps_closure_tick_time\": 4,\n" +
                "        \"fps_warning_limit\": 30,\n" +
                "        \"fps_error_limit\": 15,\n" +
                "        \"fps_sample_count\": 3\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"tickinterval\": 0.10000000149011612,\n" +
                "  \"archive_period\": 10,\n" +
                "  \"send_sessions_on_sdk_start\": true,\n" +
                "  \"max_inactive_session_time\": 18000,\n" +
                "  \"enable\": true,\n" +
                "  \"discard_empty_sessions\": true,\n" +
                "  \"real_time_actions_enabled\": true,\n" +
                "  \"max_chunk_event_count\": 30,\n" +
                "  \"config_id\": \"1234-5678-123456-1234\",\n" +
                "  \"chunk_retry_window\": 1800,\n" +
                "  \"service_paths\": {\n" +
                "    \"chunks_path\": \"/v2/api/chunks?appId=<app-id>\",\n" +
                "    \"logs_path\": \"/v1/api/apps/<app-id>/logs\",\n" +
                "    \"navigation_images_path\": \"/v1/api/apps/<app-id>/navigation-images\"\n" +
                "  },\n" +
                "  \"packages_config\": {\n" +
                "    \"enable\": true\n" +
                "  }\n" +
                "}";
    }
}
