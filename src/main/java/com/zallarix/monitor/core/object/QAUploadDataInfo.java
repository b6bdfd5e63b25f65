/*
 * Holds the values of the QA upload form as public fields, all set by the constructor.
 */
package com.zallarix.monitor.core.object;

/**
 * The fields of the QA upload form.
 */
public class QAUploadDataInfo {
    public String scene;
    public String groupKey;
    public String testTag;
    public String appName;
    public String serial;
    public String deviceInfo;
    public String appVersion;
    public String engineVersion;
    public boolean isCompeting;
    public String packageVersion;
    public String scriptVersion;

    /**
     * The arguments are stored as given, without checks. Since most neighbouring parameters are
     * Strings, a swapped pair still compiles, so callers must keep the declared order; isCompeting
     * is the only non-String field.
     */
    public QAUploadDataInfo(String scene, String groupKey, String testTag, String appName, String serial,
                            String deviceInfo, String appVersion, String engineVersion, boolean isCompeting,
                            String packageVersion, String scriptVersion) {
        this.scene = scene;
        this.groupKey = groupKey;
        this.testTag = testTag;
        this.appName = appName;
        this.serial = serial;
        this.deviceInfo = deviceInfo;
        this.appVersion = appVersion;
        this.engineVersion = engineVersion;
        this.isCompeting = isCompeting;
        this.packageVersion = packageVersion;
        this.scriptVersion = scriptVersion;
    }
}
