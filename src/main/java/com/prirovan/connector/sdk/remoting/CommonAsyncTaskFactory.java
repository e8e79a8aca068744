/*
 * Builds CommonAsyncTask instances; the caller must still call executeTask to start one.
 */
package com.prirovan.connector.sdk.remoting;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;

import retrofit2.Call;

/**
 * Makes the task that runs one call of WebService.
 */
public class CommonAsyncTaskFactory {

    public <T> CommonAsyncTask<T> create(Call<T> call, C1ConnectorTimeProvider timeProvider,
                                         C1ConnectorSettings settings, Context context,
                                         WebServiceCallback<T> callback) {
        // -1 as the tolerated status can never equal an HTTP code, so with this overload only a
        // 2xx answer succeeds and every other status reaches onFailure.
        return create(call, -1, timeProvider, settings, context, callback);
    }

    public <T> CommonAsyncTask<T> create(Call<T> call, int toleratedStatus, C1ConnectorTimeProvider timeProvider,
                                         C1ConnectorSettings settings, Context context,
                                         WebServiceCallback<T> callback) {
        return new CommonAsyncTask<>(call, toleratedStatus, timeProvider, settings, callback);
    }
}
