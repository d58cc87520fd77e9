/*
 * Wraps an Android Version; getBuildNumber and getVersion delegate to it, so they throw
 * NullPointerException until android is set.
 */
package com.velvano.entity;

public class DummyVersion {
	protected Version android;

	public Version getAndroid() {
		return android;
	}

	public void setAndroid(Version android) {
		this.android = android;
	}
	
	public int getBuildNumber() {
		return android.getBuildNumber();
	}
	
	public String getVersion() {
		return android.getVersion();
	}
}
