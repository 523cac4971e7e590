// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.http;

/** Handle of a request sent by HttpUtils; once cancelled, its callbacks no longer run. */
public class HttpHandler {
    private volatile boolean cancelled;

    /**
     * Only sets a flag in this stub; xUtils's own cancel also aborts the running request.
     */
    public void cancel() {
        cancelled = true;
    }

    /** Checked by HttpUtils before each callback. */
    public boolean isCancelled() {
        return cancelled;
    }
}
