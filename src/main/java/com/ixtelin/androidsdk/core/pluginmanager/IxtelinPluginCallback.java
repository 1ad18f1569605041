package com.ixtelin.androidsdk.core.pluginmanager;

/**
 * Handed to a plugin through SDKController.registerToPlugin; what is called on it is up to the
 * plugin.
 */
public interface IxtelinPluginCallback {
}
