/*
 * Holds the startup settings Gson decodes from a JSON object: whether to offer an optional
 * upgrade, the minimum supported and current versions, two upgrade messages and a system status.
 * The fields are plain storage behind getters and setters, with no checks and no defaults beyond
 * Java's own.
 */
package com.velvano.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Class for initialization object
 */
public class Initialization {

    /**
     * Gson fills the annotated fields from the quoted JSON keys rather than from the field names;
     * a response without showVoluntaryUpgrade leaves this primitive at false.
     */
    @SerializedName("showVoluntaryUpgrade")
    protected boolean showUpgradeDialog;

    @SerializedName("minimumSupportedVersion")
    protected DummyVersion minVersion;

    @SerializedName("voluntaryUpgradeMessage")
    protected String volUpgrade;

    @SerializedName("forcedUpgradeMessage")
    protected String forceMessage;

    /**
     * Without an annotation, currentVersion and systemStatus are matched by their field names
     * under Gson's default naming.
     */
    protected DummyVersion currentVersion;

    protected Status systemStatus;

    public String getVolUpgrade() {
        return volUpgrade;
    }

    public void setVolUpgrade(String volUpgrade) {
        this.volUpgrade = volUpgrade;
    }

    public boolean getShowUpgradeDialog() {
        return showUpgradeDialog;
    }

    public void setShowUpgradeDialog(boolean showUpgradeDialog) {
        this.showUpgradeDialog = showUpgradeDialog;
    }

    public String getForceMessage() {
        return forceMessage;
    }

    public void setForceMessage(String forceMessage) {
        this.forceMessage = forceMessage;
    }

    public DummyVersion getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(DummyVersion currentVersion) {
        this.currentVersion = currentVersion;
    }

    public DummyVersion getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(DummyVersion minVersion) {
        this.minVersion = minVersion;
    }

    public Status getSystemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(Status systemStatus) {
        this.systemStatus = systemStatus;
    }
}
