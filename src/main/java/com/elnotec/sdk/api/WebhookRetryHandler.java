/*
 * Wraps the caller's webhook handler so that failed posts are re-sent. Each failure with retries
 * left calls ApiClient.postWebhook with a count one lower. That call builds a fresh
 * WebhookRetryHandler holding the same delegate, URL and payload. Successes go straight to the
 * delegate.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.logging.LogFacade;

import java.net.URL;

import org.apache.http.Header;
import org.json.JSONObject;

final class WebhookRetryHandler extends JsonHttpResponseHandler {

    final ApiClient apiClient;
    /**
     * Fixed per handler; the count goes down by creating a new handler, never by changing this
     * field.
     */
    final int retriesLeft;
    final URL url;
    final JSONObject payload;
    final JsonHttpResponseHandler delegate;

    WebhookRetryHandler(
            ApiClient apiClient,
            JsonHttpResponseHandler delegate,
            int retries,
            URL url,
            JSONObject payload) {
        this.apiClient = apiClient;
        this.delegate = delegate;
        this.retriesLeft = retries;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public final void onFailure(
            int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Example: with retries 3, the first failure logs 2 and re-sends, and the second logs 1
        // and re-sends. The third failure reaches 0 and is reported to the delegate, so three
        // posts are made in total. With retries 1, the first failure is final.
        int newRetriesLeft = this.retriesLeft - 1;
        LogFacade.warning("Webhook post failure, retries remaining:" + newRetriesLeft);
        if (newRetriesLeft == 0) {
            this.delegate.onFailure(statusCode, headers, throwable, errorResponse);
        } else {
            try {
                // Passes the delegate on, so each retry gets a new handler with one fewer retry
                // left while keeping the same delegate.
                this.apiClient.postWebhook(this.url, this.payload, newRetriesLeft, this.delegate);
            } catch (Exception e) {
                LogFacade.error("Failed to retry posting webhook", e);
                // If re-sending throws, the delegate still receives the failure details of the
                // last attempt.
                this.delegate.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        this.delegate.onSuccess(statusCode, headers, response);
    }
}
