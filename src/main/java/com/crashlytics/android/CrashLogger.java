package com.crashlytics.android;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the latest log messages, each with its time, so a crash report can carry what happened
 * just before it.
 */
final class CrashLogger {
    private static final int MAX_MESSAGES = 64;

    private final LinkedList<String> messages = new LinkedList<String>();

    final synchronized void log(long timeMillis, String message) {
        messages.add(timeMillis + " " + message);
        if (messages.size() > MAX_MESSAGES) {
            messages.removeFirst();
        }
    }

    final synchronized List<String> getMessages() {
        return new ArrayList<String>(messages);
    }
}
