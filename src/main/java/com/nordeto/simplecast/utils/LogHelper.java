/*
 * Builds Logcat tags that fit the platform's length limit and writes messages at a chosen level
 * through one shared log method. That method joins several message objects and an optional
 * throwable's stack trace into a single string for Log.println.
 */
package com.nordeto.simplecast.utils;

import android.util.Log;

public class LogHelper {

    /**
     * Logcat tag length limit in characters.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private static String makeLogTag(final String str) {
        // Longer names are cut to MAX_LOG_TAG_LENGTH - 1 characters, so a 30-character class name
        // becomes its first 22 characters; names of 23 or fewer characters stay whole.
        if (str.length() > MAX_LOG_TAG_LENGTH) {
            return str.substring(0, MAX_LOG_TAG_LENGTH - 1);
        }

        return str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(final Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void v(final String tag, final Object... messages) {
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void d(final String tag, final Object... messages) {
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void i(final String tag, final Object... messages) {
        log(tag, Log.INFO, null, messages);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void w(final String tag, final Object... messages) {
        log(tag, Log.WARN, null, messages);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void w(final String tag, final Throwable throwable, final Object... messages) {
        log(tag, Log.WARN, throwable, messages);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void e(final String tag, final Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void e(final String tag, final Throwable throwable, final Object... messages) {
        log(tag, Log.ERROR, throwable, messages);
    }

    private static void log(final String tag, final int level, Throwable throwable, final Object... messages) {
        final String message;
        // A lone message is converted with String.valueOf, so a single null becomes the text
        // "null" without building a StringBuilder.
        if ((null == throwable) && (null != messages) && (messages.length == 1)) {
            // There is only one message object
            message = String.valueOf(messages[0]);
        } else {
            final StringBuilder stringBuilder = new StringBuilder();
            if (null != messages) {
                for (final Object m : messages) {
                    // Objects are appended back to back with no separator, so callers must include
                    // their own spacing.
                    stringBuilder.append(m);
                }
            }

            if (null != throwable) {
                // The stack trace goes on a new line after the message text.
                stringBuilder.append("\n").append(Log.getStackTraceString(throwable));
            }

            message = stringBuilder.toString();
        }

        Log.println(level, tag, message);
    }
}
