/*
 * Callback that receives the response of a completed network request.
 */
package com.ixtelin.androidsdk.core.utils;

public interface IxtelinNetworkCallback {
    void onComplete(NetworkUtils.Response response);
}
