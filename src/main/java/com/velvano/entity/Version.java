package com.velvano.entity;

/**
 * An app release: the build number compared with the package's versionCode, and its name.
 */
public class Version {
	protected int buildNumber;
	protected String version;

	public int getBuildNumber() {
		return buildNumber;
	}

	public String getVersion() {
		return version;
	}
}
