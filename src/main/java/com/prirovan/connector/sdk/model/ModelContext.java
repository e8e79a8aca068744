/*
 * Wraps one UserModel built from the given Context; setSessionServiceId only forwards to it, so
 * the value is committed at once.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;

/**
 * The SDK's state for one app: the stored user.
 */
public class ModelContext {
    private final UserModel userModel;

    public ModelContext(Context context) {
        userModel = new UserModel(context);
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setSessionServiceId(String sessionServiceId) {
        userModel.setSessionServiceId(sessionServiceId);
    }
}
