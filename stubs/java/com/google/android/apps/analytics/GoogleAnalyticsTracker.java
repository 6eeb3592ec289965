/*
 * Stand-in for the Google Analytics v1 tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker):
 * page views are queued with the session's custom variables and referrer; dispatch writes them to
 * the log, one line per hit, tag "GoogleAnalyticsTracker".
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final int MAX_CUSTOM_VARS = 5;

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    /** The application of the process the state belongs to. */
    private Context appContext;
    private String accountId;
    private boolean inSession;
    private String referrer;
    private final Map<Integer, String> customVars = new TreeMap<>();
    private final List<String> queue = new ArrayList<>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Starts a session for the account; queued hits wait for dispatch(). */
    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Context app = context.getApplicationContext();
        if (app != appContext) {
            // A new application: the process's earlier state is gone.
            appContext = app;
            referrer = null;
            queue.clear();
        }
        this.accountId = accountId;
        customVars.clear();
        inSession = true;
    }

    /** Sets slot index (1 to 5) for the session's later hits; false without a session. */
    public synchronized boolean setCustomVar(int index, String name, String value) {
        if (!inSession || index < 1 || index > MAX_CUSTOM_VARS || name == null) {
            return false;
        }
        customVars.put(index, name + "=" + value);
        return true;
    }

    /** The referrer sent with later hits, kept across sessions. */
    public synchronized void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /** Queues a page view hit; dropped without a session. */
    public synchronized void trackPageView(String page) {
        if (!inSession) {
            Log.w(TAG, "no session: page view " + page + " dropped");
            return;
        }
        StringBuilder vars = new StringBuilder();
        for (Map.Entry<Integer, String> var : customVars.entrySet()) {
            vars.append(vars.length() == 0 ? "" : ",").append(var.getKey()).append(':').append(var.getValue());
        }
        queue.add("hit account=" + accountId + " page=" + page + " customVars=[" + vars + "]"
                + " referrer=" + referrer);
    }

    /** Writes the queued hits to the log and empties the queue; false when nothing was queued. */
    public boolean dispatch() {
        List<String> hits;
        synchronized (this) {
            hits = new ArrayList<>(queue);
            queue.clear();
        }
        for (String hit : hits) {
            Log.i(TAG, hit);
        }
        return !hits.isEmpty();
    }

    /** Ends the session; queued hits stay until dispatched. */
    public synchronized void stopSession() {
        inSession = false;
    }
}
