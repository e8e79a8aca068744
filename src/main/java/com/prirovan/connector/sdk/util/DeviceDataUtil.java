/*
 * Builds one DeviceParameterInfo from the caller's ids, the user's tracking id, the app id from
 * settings, and fields read from Build and the package manager.
 */
package com.prirovan.connector.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;

/**
 * Describes this device for the backend's device registration.
 */
public final class DeviceDataUtil {
    private DeviceDataUtil() {
    }

    public static DeviceParameterInfo getDeviceParameterInfo(Context context, C1ConnectorSettings settings,
                                                             UserModel userModel, String serviceId, String parameter) {
        String appVersion;
        try {
            // Looks up the app's own package; if that fails or versionName is unset, the version
            // is sent as null.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
        // userModel must not be null; the model string joins Build.MANUFACTURER and Build.MODEL
        // with one space.
        return new DeviceParameterInfo(serviceId, userModel.getTrackingId(), parameter, null, "android",
                Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL, settings.getAppId(), appVersion);
    }
}
