/*
 * Describes one log destination: a level, a console or file type, an on/off flag and a file name
 * built on demand. Levels come from JSON strings or android.util.Log priorities.
 * isValidLogCriteria combines type, flag and level to decide whether a message goes to this
 * target. equals treats all console targets as one and file targets as one per level, which
 * C1LogSettings.addTarget relies on to drop duplicates.
 */
package com.prirovan.connector.sdk.model;

import android.text.TextUtils;
import android.util.Log;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class C1LogTarget {
    /**
     * A higher priority number means a more detailed level. A target accepts messages whose level
     * number is at or below its own.
     */
    public enum C1LogLevel {
        VERBOSE(4),
        INFO(3),
        WARNING(2),
        ERROR(1);

        private int priority;

        C1LogLevel(int priority) {
            this.priority = priority;
        }

        /**
         * Matches only these exact lowercase strings and returns null for anything else. A null
         * argument throws NullPointerException from the string switch.
         */
        public static C1LogLevel fromString(String value) {
            switch (value) {
                case "info":
                    return INFO;
                case "warning":
                    return WARNING;
                case "error":
                    return ERROR;
                case "verbose":
                    return VERBOSE;
                default:
                    return null;
            }
        }

        /**
         * Log.DEBUG and Log.ASSERT have no mapping and give null.
         */
        public static C1LogLevel getLogLevel(int priority) {
            switch (priority) {
                case Log.ERROR:
                    return ERROR;
                case Log.WARN:
                    return WARNING;
                case Log.INFO:
                    return INFO;
                case Log.VERBOSE:
                    return VERBOSE;
                default:
                    return null;
            }
        }

        public int getStringRes(){
            switch (this){
                case INFO:
                    return R.string.log_level_info;
                case WARNING:
                    return R.string.log_level_warning;
                case ERROR:
                    return R.string.log_type_error;
                case VERBOSE:
                    return R.string.log_level_verbose;
                default:
                    return R.string.log_type_error;
            }
        }

        /**
         * Example: an INFO target (3) accepts WARNING (2) and ERROR (1) but rejects VERBOSE (4).
         * Priorities with no mapped level, such as Log.DEBUG, are always rejected.
         */
        public boolean isAtLeastLevel(int priority) {
            C1LogLevel messageLevel = getLogLevel(priority);
            return messageLevel != null && this.priority >= messageLevel.priority;
        }
    }

    public enum C1LogType {
        CONSOLE,
        FILE;

        public static C1LogType fromString(String value) {
            switch (value) {
                case "console":
                    return CONSOLE;
                case "file":
                    return FILE;
                default:
                    return null;
            }
        }

        public int getStringRes(){
            switch (this){
                case CONSOLE:
                    return R.string.log_type_console;
                case FILE:
                    return R.string.log_type_file;
                default:
                    return R.string.log_type_console;
            }
        }
    }

    private String fileName;
    private C1LogLevel level;
    private C1LogType type;
    private boolean enabled;

    /**
     * fileName stays null until generateFileName or getFileName sets it.
     */
    public C1LogTarget(C1LogLevel level, C1LogType type, boolean enabled){
        this.level = level;
        this.type = type;
        this.enabled = enabled;
    }

    private enum JsonKey {
        TYPE("type"),
        LEVEL("level"),
        ENABLED("enabled");

        private String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * All three keys are required, and a missing one throws JSONException. Unrecognised level or
     * type strings produce a null level or type rather than an error.
     */
    static C1LogTarget fromJson(JSONObject jsonObject) throws JSONException {
        C1LogLevel logLevel = C1LogLevel.fromString(jsonObject.getString(JsonKey.LEVEL.getKey()));
        C1LogType logType = C1LogType.fromString(jsonObject.getString(JsonKey.TYPE.getKey()));
        boolean enabled = jsonObject.getBoolean(JsonKey.ENABLED.getKey());

        return new C1LogTarget(logLevel, logType, enabled);
    }

    /**
     * Which fields are compared depends on this target's type. For console, only the type is
     * compared, so console VERBOSE equals console ERROR. Otherwise both level and type must match,
     * so file INFO does not equal file ERROR.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof C1LogTarget)) {
            return false;
        }
        boolean match;

        C1LogTarget otherTarget = (C1LogTarget) obj;

        if (type == C1LogType.CONSOLE) {
            match = type == otherTarget.type;
        } else {
            match = level == otherTarget.level && type == otherTarget.type;
        }

        return match;
    }

    /**
     * Produces "C1Connector_" + timestamp + "_" + lowercase level + ".log". The trailing "_level"
     * part is the group key C1LogSettings uses when limiting the file count.
     */
    public void generateFileName(Date startTime){
        StringBuilder fileNameBuilder = new StringBuilder("C1Connector_");
        fileNameBuilder.append(C1LogSettings.C1_LOG_TIMESTAMP_FORMAT.format(startTime)).append("_")
                .append(level.name().toLowerCase())
                .append(".log");

        fileName =  fileNameBuilder.toString();
    }

    /**
     * A target that never had a name set gets one stamped with the current time on first request.
     */
    public String getFileName() {
        if (TextUtils.isEmpty(fileName)){
            generateFileName(new Date());
        }
        return fileName;
    }

    public C1LogLevel getLevel() {
        return level;
    }

    public C1LogType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Example: an enabled FILE target at WARNING accepts a FILE message at Log.ERROR. It rejects
     * the same message sent as CONSOLE, and rejects a FILE message at Log.INFO.
     */
    public boolean isValidLogCriteria(C1LogType logType, int logPriority) {
        return isEnabled() && getType() == logType && getLevel().isAtLeastLevel(logPriority);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
