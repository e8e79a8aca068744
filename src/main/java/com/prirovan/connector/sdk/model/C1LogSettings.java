/*
 * Holds the logging configuration (an on/off flag, a list of log targets, and limits on how many
 * log files to keep and for how long) and prunes old log files when a session starts. fromJson
 * fills an instance from a JSON object and adds targets through addTarget, so duplicate targets
 * collapse. startSession names every enabled target's file from one start time, then deletes files
 * from FileUtil.getLogFiles, first by age and then by count per level. Negative limits are raised
 * to zero only when pruning runs.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.prirovan.connector.sdk.util.FileUtil;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C1LogSettings {
    private static final int MAXIMUM_LOG_FILES = 20;
    private static final int MAXIMUM_LOG_FILE_AGE_DAYS = 30;
    public static final String C1_LOG_DIRECTORY = "logs";
    /**
     * One formatter shared by this class and C1LogTarget.generateFileName. The pattern itself
     * contains an underscore, which is why getFileNameLevel looks for the last underscore rather
     * than the first.
     */
    static final SimpleDateFormat C1_LOG_TIMESTAMP_FORMAT = new SimpleDateFormat("yyMMdd_HH-mm-ss.SSS", Locale.getDefault());
    private boolean enabled;
    private List<C1LogTarget> targets = new ArrayList<>();
    private int maximumLogFiles = MAXIMUM_LOG_FILES;
    private int maximumLogFileAgeDays = MAXIMUM_LOG_FILE_AGE_DAYS;

    private enum JsonKey {
        ENABLED("enabled"),
        MAXIMUM_LOG_FILES("maximumLogFileCount"),
        MAXIMUM_LOG_FILES_AGE_DAYS("maximumLogFileAgeDays"),
        TARGETS("targets");

        private String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The count limit applies to each level group separately, not to all files together. With the
     * default of 20, there can be 20 info files and 20 error files at once. A negative limit
     * becomes 0, which deletes every listed log file.
     */
    private void deleteLogFilesAboveFileLimit(Context context) {
        if (maximumLogFiles < 0){
            maximumLogFiles = 0;
        }
        Map<String, List<File>> files = new HashMap<>();
        upsertFiles(files, FileUtil.getLogFiles(context));
        for (List<File> fileList : files.values()) {
            deleteOldestOverLimit(fileList);
        }
    }

    /**
     * The cutoff is now minus the configured days, and only files modified strictly before it are
     * deleted. With 30 days, a file last modified 31 days ago goes. With 0 days the cutoff is the
     * current instant, so nearly every existing file goes.
     */
    private void deleteLogFilesAboveMaxAge(Context context) {
        if (maximumLogFileAgeDays < 0){
            maximumLogFileAgeDays = 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -maximumLogFileAgeDays);
        Date earliestAcceptedDate = cal.getTime();
        for (File file : FileUtil.getLogFiles(context)) {
            Date lastModifiedDate = new Date(file.lastModified());
            if (lastModifiedDate.before(earliestAcceptedDate)) {
                file.delete();
            }
        }
    }

    /**
     * Sorts the list in place, newest first, and deletes everything from index maximumLogFiles
     * onward. Example: 23 files with a limit of 20 deletes indices 20 to 22, the three oldest.
     */
    private void deleteOldestOverLimit(List<File> files) {
        if (files.size() <= maximumLogFiles) {
            return;
        }
        // Orders by lastModified descending. Ties keep their list order because Collections.sort
        // is stable.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                }
                return 0;
            }
        });
        for (int i = maximumLogFiles; i < files.size(); i++) {
            files.get(i).delete();
        }
    }

    /**
     * Keys that are absent keep the defaults, while a present key of the wrong type throws
     * JSONException. Each targets element is cast to JSONObject, so a non-object element throws
     * ClassCastException. Because targets go through addTarget, a later element equal to an
     * earlier one replaces it.
     */
    static C1LogSettings fromJson(JSONObject jsonObject) throws JSONException {
        C1LogSettings settings = new C1LogSettings();
        if (jsonObject.has(JsonKey.ENABLED.getKey())) {
            settings.setEnabled(jsonObject.getBoolean(JsonKey.ENABLED.getKey()));
        }
        if (jsonObject.has(JsonKey.MAXIMUM_LOG_FILES.getKey())) {
            settings.setMaximumLogFileCount(jsonObject.getInt(JsonKey.MAXIMUM_LOG_FILES.getKey()));
        }
        if (jsonObject.has(JsonKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey())) {
            settings.setMaximumLogFileAgeDays(jsonObject.getInt(JsonKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey()));
        }
        if (jsonObject.has(JsonKey.TARGETS.getKey())) {
            JSONArray jsonTargets = jsonObject.getJSONArray(JsonKey.TARGETS.getKey());
            for (int i = 0; i < jsonTargets.length(); i++) {
                settings.addTarget(C1LogTarget.fromJson((JSONObject) jsonTargets.get(i)));
            }
        }
        return settings;
    }

    /**
     * Returns the text from the last underscore up to the last dot, underscore included. For
     * example, a name ending in "_info.log" gives "_info". An empty or null name gives "". A
     * non-empty name without both characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getFileNameLevel(String fileName) {
        return TextUtils.isEmpty(fileName) ? "" : fileName.substring(fileName.lastIndexOf('_'), fileName.lastIndexOf('.'));
    }

    /**
     * Groups files into the map by level suffix, creating a list the first time a suffix is seen.
     */
    private void upsertFiles(Map<String, List<File>> files, File[] logFiles) {
        for (File file : logFiles) {
            String fileLevel = getFileNameLevel(file.getName());

            if (files.containsKey(fileLevel)) {
                files.get(fileLevel).add(file);
            } else {
                List<File> levelFiles = new LinkedList<File>();
                levelFiles.add(file);
                files.put(fileLevel, levelFiles);
            }
        }
    }

    /**
     * Equality follows C1LogTarget.equals, so any console target replaces an existing console
     * target. A file target replaces only one with the same level. The replacement is appended at
     * the end of the list. A target added for the first time gets no file name here.
     */
    public void addTarget(C1LogTarget target) {
        if (targets.contains(target)) {
            targets.remove(target);
            //Just removed a duplicate, ensure that the new target gets a session timestamp
            target.generateFileName(new Date());
        }
        targets.add(target);
    }

    public int getMaximumLogFileAgeDays() {
        return maximumLogFileAgeDays;
    }

    public int getMaximumLogFileCount() {
        return maximumLogFiles;
    }

    /**
     * Returns the live list, so changes made by the caller change these settings.
     */
    public List<C1LogTarget> getTargets() {
        return targets;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void removeTarget(C1LogTarget target) {
        targets.remove(target);
    }

    /**
     * Installs a new list, so lists handed out earlier by getTargets are no longer the settings'
     * targets.
     */
    public void reset(){
        enabled = false;
        maximumLogFiles = MAXIMUM_LOG_FILES;
        maximumLogFileAgeDays = MAXIMUM_LOG_FILE_AGE_DAYS;
        targets = new ArrayList<>();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaximumLogFileAgeDays(int maximumLogFileAgeDays) {
        this.maximumLogFileAgeDays = maximumLogFileAgeDays;
    }

    /**
     * Stored as given. Negative values are only clamped when pruning runs.
     */
    public void setMaximumLogFileCount(int maximumLogFileCount) {
        this.maximumLogFiles = maximumLogFileCount;
    }

    /**
     * All enabled targets share one Date, so their file names carry the same timestamp. Disabled
     * targets keep whatever name they had. Names are set before pruning runs.
     */
    public void startSession(Context context) {
        Date startTime = new Date();
        for (C1LogTarget target : targets) {
            if (target.isEnabled()) {
                target.generateFileName(startTime);
            }
        }
        deleteLogFilesAboveMaxAge(context);
        deleteLogFilesAboveFileLimit(context);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
