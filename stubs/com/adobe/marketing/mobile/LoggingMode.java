/* Stand-in for Adobe Experience Platform Mobile (not served; its servers are not here): called members only. */
package com.adobe.marketing.mobile;

public enum LoggingMode {
    ERROR, WARNING, DEBUG, VERBOSE
}
