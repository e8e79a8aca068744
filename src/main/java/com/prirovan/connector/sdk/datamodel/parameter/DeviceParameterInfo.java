/*
 * Groups nine strings that describe a device and app: service id, tracking id, a free parameter
 * string, gcm token, OS and version, model, and app id and version. All are set once in the
 * constructor, and toString prints every field through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The device as DeviceDataUtil describes it.
 */
public class DeviceParameterInfo {
    private String service_id;
    private String tracking_id;
    private String parameter;
    private String gcm_token;
    private String os;
    private String os_version;
    private String device_model;
    private String app_id;
    private String app_version;

    public DeviceParameterInfo(String service_id, String tracking_id, String parameter, String gcm_token, String os, String os_version, String device_model, String app_id, String app_version) {
        this.service_id = service_id;
        this.tracking_id = tracking_id;
        this.parameter = parameter;
        this.gcm_token = gcm_token;
        this.os = os;
        this.os_version = os_version;
        this.device_model = device_model;
        this.app_id = app_id;
        this.app_version = app_version;
    }

    /**
     * The only getter, so service_id is the one value other code can read back without going
     * through toString.
     */
    public String getServiceId() {
        return service_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
