/*
 * Response handler for one log upload. It holds the batch id and the owning LogManager, removes
 * that id from pendingLogs on success, and only logs a warning on failure, so a failed batch stays
 * queued for the next flush.
 */
package com.elnotec.sdk.logging;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.LogFacade;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Logs upload handler, used for removing a completed request from the pending queue
 */
public final class LogUploadHandler extends JsonHttpResponseHandler {

    private String logId;
    final LogManager manager;

    public LogUploadHandler(LogManager manager, String logId) {
        super();
        this.manager = manager;
        this.logId = logId;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
        String errorResponse = "";
        String errorMessage = "";
        if (response != null) {
            errorResponse = ": " + response.toString();
        }
        if (error != null) {
            errorMessage = ": " + error.getLocalizedMessage();
        }
        // The status code is appended right after the id with no separator: id "ab" with status
        // 500 prints "ab500".
        LogFacade.warning("Failed to post logs for id " + logId + statusCode + errorResponse + errorMessage);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        LogFacade.info("Beacon logs upload success: " + response.toString());
        LogFacade.info("Removing log id " + logId + " from upload queue");

        // Remove the pending log from the queue
        manager.pendingLogs.remove(logId);
    }

}
