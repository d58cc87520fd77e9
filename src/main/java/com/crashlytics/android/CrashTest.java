package com.crashlytics.android;

final class CrashTest {
    final void throwRuntimeException(String message) {
        throw new RuntimeException(message);
    }
}
