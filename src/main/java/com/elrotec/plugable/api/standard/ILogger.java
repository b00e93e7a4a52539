/*
 * The contract for a logger that a plugin supplies. Setters configure on/off, echo to the console,
 * the base directory, the maximum file size, the file count, how many days files are kept, and the
 * level. The writing methods come in pairs, one without and one with a throwable, for each of the
 * levels v, d, i, w and e.
 */
package com.elrotec.plugable.api.standard;

/**
 * The logging service that a plugin may provide. Once it is found, the framework's Logger writes
 * through it.
 */
public interface ILogger {

    void enable(boolean open);

    void setWriteConsole(boolean isWriteConsole);

    void setBaseDir(String baseDir);

    void setFileMaxSize(long size);

    void setFileAmount(int amount);

    void setFileRemainPeriod(int days);

    void setLogLevel(int level);

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void v(String tag, String msg, Throwable throwable);

    void d(String tag, String msg, Throwable throwable);

    void i(String tag, String msg, Throwable throwable);

    void w(String tag, String msg, Throwable throwable);

    void e(String tag, String msg, Throwable throwable);
}
