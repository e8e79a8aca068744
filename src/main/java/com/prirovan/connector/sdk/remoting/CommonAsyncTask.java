/*
 * Runs a Retrofit call on AsyncTask's shared thread pool and turns the outcome into exactly one
 * WebServiceCallback call on the main thread. doInBackground either returns the Response or stores
 * the thrown error in exception and returns null, so a null response in onPostExecute always means
 * a failure. A cancelled task gets onCancelled instead of onPostExecute and aborts the call.
 */
package com.prirovan.connector.sdk.remoting;

import android.os.AsyncTask;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs one call off the main thread and reports on the main thread: a 2xx answer as onSuccess(OK),
 * the tolerated status as onSuccess(TOLERATED, null), any other status as onFailure with a
 * WebServiceException, an I/O error as onFailure, a cancelled task as onCancel.
 */
public class CommonAsyncTask<T> extends AsyncTask<Void, Void, Response<T>> {

    private final Call<T> call;
    private final int toleratedStatus;
    private final C1ConnectorTimeProvider timeProvider;
    private final C1ConnectorSettings settings;
    private final WebServiceCallback<T> callback;
    /**
     * Written only in doInBackground and read in onPostExecute; AsyncTask orders those two steps,
     * so the field needs no lock of its own.
     */
    private Exception exception;

    CommonAsyncTask(Call<T> call, int toleratedStatus, C1ConnectorTimeProvider timeProvider,
                    C1ConnectorSettings settings, WebServiceCallback<T> callback) {
        this.call = call;
        this.toleratedStatus = toleratedStatus;
        this.timeProvider = timeProvider;
        this.settings = settings;
        this.callback = callback;
    }

    public void executeTask() {
        // The thread pool lets several tasks run at once instead of queuing behind AsyncTask's
        // default serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Response<T> doInBackground(Void... voids) {
        try {
            // signed requests carry the trusted time
            if (settings.isNetworkSecurityHeaderEnabled()) {
                timeProvider.synchronizeTimeIfNeeded();
            }
            // Non-2xx answers come back here as a Response, not as an exception; RuntimeException
            // is also caught, so a failing request ends in onFailure.
            return call.execute();
        } catch (IOException | RuntimeException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response<T> response) {
        if (response == null) {
            C1Logger.error("[" + call.request().url() + "] failed", exception);
            callback.onFailure(exception);
        } else if (response.isSuccessful()) {
            callback.onSuccess(ApiResponseStatus.OK, response.body());
        } else if (response.code() == toleratedStatus) {
            callback.onSuccess(ApiResponseStatus.TOLERATED, null);
        } else {
            String body = null;
            try {
                body = response.errorBody() != null ? response.errorBody().string() : null;
            } catch (IOException e) {
                body = e.getMessage();
            }
            C1Logger.error("[" + call.request().url() + "] HTTP " + response.code() + ": " + body);
            callback.onFailure(new WebServiceException(response.code(), body));
        }
    }

    @Override
    protected void onCancelled() {
        call.cancel();
        callback.onCancel();
    }
}
