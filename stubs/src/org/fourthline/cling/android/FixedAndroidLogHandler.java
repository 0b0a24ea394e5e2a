/*
 * Stand-in for Cling's FixedAndroidLogHandler (org.fourthline.cling.android), which jUPnP dropped: a
 * java.util.logging handler that writes each record to android.util.Log under its logger's name.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FixedAndroidLogHandler extends Handler {

    private final SimpleFormatter mFormatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        String tag = record.getLoggerName() == null ? "jul" : record.getLoggerName();
        // Android log tags are at most 23 characters long
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        String message = mFormatter.formatMessage(record);
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
