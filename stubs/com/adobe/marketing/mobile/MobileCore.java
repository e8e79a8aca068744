/* Stand-in for Adobe Experience Platform Mobile (not served; its servers are not here): called members only. */
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.Map;

public class MobileCore {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
    }

    public static void setWrapperType(WrapperType wrapperType) {
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
    }

    /**
     * Calls back at once with null; the real start first starts the registered extensions.
     */
    public static void start(AdobeCallback<Object> completionCallback) {
        if (application == null) throw new IllegalStateException("setApplication must be called before start");
        completionCallback.call(null);
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
    }

    public static void lifecyclePause() {
    }
}
