/*
 * Lists the kinds of device identifier that are collected, each tied to a fixed integer index and
 * to an HTTP header name built from the constant's name.
 */
package com.crashlytics.android;

public enum DeviceIdentifierType {
    WIFI_MAC_ADDRESS(1),
    BLUETOOTH_MAC_ADDRESS(2),
    ANDROID_ID(100),
    ANDROID_DEVICE_ID(101),
    ANDROID_SERIAL(102);

    public final int protobufIndex;

    private DeviceIdentifierType(int protobufIndex) {
        this.protobufIndex = protobufIndex;
    }

    public final String getHeader() {
        // Underscores become hyphens, so ANDROID_ID gives "X-CRASHLYTICS-DEVICE-ANDROID-ID".
        return "X-CRASHLYTICS-DEVICE-" + this.name().replace("_", "-");
    }
}
