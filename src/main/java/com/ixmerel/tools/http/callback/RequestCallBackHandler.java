/*
 * Receives progress as total and current counts, with a flag that forces an update.
 */
package com.ixmerel.tools.http.callback;

public interface RequestCallBackHandler {
    public boolean updateProgress(long total, long current, boolean forceUpdate);
}
