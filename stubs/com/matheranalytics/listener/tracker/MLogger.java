// Stand-in for the Mather analytics listener SDK's logger (not served here): its log levels.
package com.matheranalytics.listener.tracker;

public final class MLogger {
    private MLogger() {}

    public enum LogLevel {
        DEBUG
    }
}
