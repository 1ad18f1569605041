/*
 * Reports whether a network is connected and classifies it as WIFI or a mobile generation, and
 * runs HTTP GET and POST requests on AsyncTask background threads, handing each result to a
 * callback as a Response. initialize must be called first: it sets the ConnectivityManager used by
 * the status checks and the initial permission flag. Requests made while the flag is false wait in
 * requestQueue. setNetworkCallsPermission(true) runs them in arrival order, and the shared lock on
 * the request and permission methods keeps a request from being stranded in the queue.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance keeps its own manager, permission flag and queue, so only
 * setNetworkCallsPermission on the same instance releases requests queued on it.
 */
public class NetworkUtils {

    /**
     * Also used as the log tag by NetworkTask, which as an inner class reads this outer field.
     */
    private final String TAG = NetworkUtils.class.getSimpleName();
    private ConnectivityManager connectivityManager;

    /**
     * Setting the flag here does not drain requestQueue; tasks queued before this call wait until
     * setNetworkCallsPermission(true) is called.
     */
    public void initialize(Context context, boolean permissionToMakeNetworkCalls) {
        networkCallsAllowed = permissionToMakeNetworkCalls;
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reset first, so that a repeated call on a context with no connectivity service drops any
        // earlier manager instead of keeping it.
        connectivityManager = null;
        if (service != null) {
            connectivityManager = (ConnectivityManager)service;
        }
    }

    public boolean isNetworkAvailable() {
        boolean networkAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network and a network that exists but is not connected both count as
            // unavailable; a null manager also gives false.
            networkAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return networkAvailable;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * Result handed to the callback. It holds the status and body for a 200, the status and
     * "Failed" for any other status, or -1 and the exception message when the request could not be
     * made. As a non-static inner class it needs an enclosing NetworkUtils, which NetworkTask
     * supplies.
     */
    public class Response {
        public static final int OK = 200;
        private int code;
        private String responseString;

        Response(int code, String responseString) {
            this.code = code;
            this.responseString = responseString;
        }

        public int getCode() {
            return code;
        }

        public String getResponseString() {
            return responseString;
        }
    }

    private boolean networkCallsAllowed;

    /**
     * A concurrent queue lets requests be added and drained from different threads. The methods
     * that read the permission and then queue or drain are synchronized, so no request is left
     * queued once calls are allowed.
     */
    private Queue<NetworkTask> requestQueue = new ConcurrentLinkedQueue<>();

    /**
     * The task keeps method, data and url in its fields and also receives them as execute
     * arguments. A queued task later run with no arguments therefore sends the same request.
     * AsyncTask.execute is meant to be called from the main thread.
     */
    public synchronized void postDataToServer(String data, String url, IxtelinNetworkCallback networkCallback) {
        NetworkTask postingTask = new NetworkTask(networkCallback, "POST", data, url);
        if (networkCallsAllowed) {
            postingTask.execute("POST", data, url);
        } else {
            requestQueue.add(postingTask);
        }
    }

    /**
     * Follows the same path as a POST; data is stored, but postData writes a body only for POST,
     * so no data is sent with a GET.
     */
    public synchronized void getDataFromServer(String data, String url, IxtelinNetworkCallback networkCallback) {
        NetworkTask gettingTask = new NetworkTask(networkCallback, "GET", data, url);
        if (networkCallsAllowed) {
            gettingTask.execute("GET", data, url);
        } else {
            requestQueue.add(gettingTask);
        }
    }

    /**
     * Holding the same lock as the request methods means no request can be queued while a drain is
     * under way. Passing false only stops later requests from running; tasks already executing
     * continue.
     */
    public synchronized void setNetworkCallsPermission(boolean status) {
        this.networkCallsAllowed = status;
        if (status)
            processAllPendingRequests();
    }

    /**
     * Runs under the lock taken by setNetworkCallsPermission. poll removes each task in FIFO
     * order, so none is executed twice, which matters because an AsyncTask can be executed only
     * once.
     */
    private void processAllPendingRequests() {
        NetworkTask request;
        while ((request = requestQueue.poll()) != null) {
            // Called with no arguments, so doInBackground falls back to the fields set at
            // construction.
            request.execute();
        }
    }

    private class NetworkTask extends AsyncTask<String, String, Response> {

        private IxtelinNetworkCallback networkCallback;
        private String data;
        private String url;
        private String methodType;

        private NetworkTask(IxtelinNetworkCallback networkCallback, String methodType, String data, String url) {
            this.networkCallback = networkCallback;
            this.data = data;
            this.url = url;
            this.methodType = methodType;
        }

        @Override
        protected Response doInBackground(String... params) {
            // execute() passes zero params, which selects the fields. execute("POST", data, url)
            // passes three params holding the same values, so both routes send the same request.
            return params.length < 3 ? postData(methodType, data, url) : postData(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread. The callback receives every outcome, failures included;
            // without a callback the result is only logged and dropped.
            if (networkCallback != null)
                networkCallback.onComplete(response);
            else
                Logger.w(TAG, "onPostExecute: Network callback is null");
        }

        /**
         * Blocking request run on the AsyncTask worker thread, with connect and read timeouts of
         * 15000 ms (15 s) each.
         */
        private Response postData(String methodType, String data, String urlString) {
            InputStream inputStream = null;
            Response response;
            try {
                URL url = new URL(urlString);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setConnectTimeout(15000);
                // Only the exact string "POST" sends a body; any other methodType, "GET" included,
                // leaves HttpURLConnection's default GET method.
                if (methodType.equals("POST")) {
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    // The body is written and closed before getResponseCode, which sends the
                    // request and reads the status line.
                    bufferedWriter.close();
                    outputStream.close();
                }
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                // Only 200 counts as success. A 201 or 204, for example, returns that code with
                // "Failed", and the body is not read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return new Response(responseCode, "Failed");
                }
                Logger.d(TAG, "The response code is: " + responseCode);
                inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line endings, so each line is re-ended with \n. A body "{}"
                    // comes back as "{}\n", and CRLF line endings come back as LF.
                    result.append(line).append("\n");
                }
                bufferedReader.close();
                response = new Response(responseCode, result.toString());
            } catch (ProtocolException pe) {
                Logger.w(TAG, "ProtocolException");
                response = new Response(-1, pe.getLocalizedMessage());
            } catch (IOException ie) {
                Logger.w(TAG, "IOException");
                response = new Response(-1, ie.getLocalizedMessage());
            } finally {
                // inputStream is assigned only after a 200 status, so this close runs only on the
                // success path.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ie) {
                        Logger.w(TAG, "Unable to close input stream");
                    }
                }
            }
            return response;
        }
    }

    /**
     * Returns "WIFI", "2G", "3G", "4G", "unknown" for any other mobile subtype, or "DISCONNECTED"
     * when there is no manager or no connected active network. It returns null when connected
     * through another transport such as Ethernet, because networkType keeps its initial null.
     */
    public String getNetworkType() {
        String networkType = null;
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo activeNetwork = null;

        if(cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkTypeCase = activeNetwork.getSubtype();
                // Subtypes are TelephonyManager network-type constants; NETWORK_TYPE_LTE maps to
                // "4G", and a subtype not listed here, including NETWORK_TYPE_UNKNOWN, maps to
                // "unknown".
                switch (networkTypeCase) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkType = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G networks
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;

                    default:
                        networkType = "unknown";
                        break;
                }
            }
        } else {
            networkType = "DISCONNECTED";
        }
        Logger.d(TAG, "sendChunk: networkType: "+networkType);

        return networkType;
    }
}
