/*
 * A single mutable settings object for the logger: whether to show logs, whether to write them to
 * file, the file size cap, and the tag. Setters return the instance so calls can be chained.
 */
package com.jalsavel.business.loggerlibrary;

/**
 * Logger settings. Until the app sets them, logs are shown, not written.
 */
public class IConfig {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final IConfig instance = new IConfig();
    private boolean showLog = true;
    private boolean writeLog = false;
    /**
     * Default cap is 100000 bytes; FileUtils restarts the file once it reaches this.
     */
    private int fileSize = 100 * 1000;
    private String tag = "Logger";

    public static IConfig getInstance() {
        return instance;
    }

    /**
     * Despite the is prefix, this and isWriteLog set the flag and return the instance.
     */
    public IConfig isShowLog(boolean showLog) {
        this.showLog = showLog;
        return this;
    }

    public IConfig isWriteLog(boolean writeLog) {
        this.writeLog = writeLog;
        return this;
    }

    /**
     * Largest log file in bytes; a larger one is started afresh.
     */
    public IConfig fileSize(int fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public IConfig tag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean getIsShowLog() {
        return showLog;
    }

    public boolean getIsWriteLog() {
        return writeLog;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getTag() {
        return tag;
    }
}
