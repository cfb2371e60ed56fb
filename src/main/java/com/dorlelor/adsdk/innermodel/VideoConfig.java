/*
 * Reads one flag from a slot's video settings JSON and keeps it for the player's close-button
 * decision.
 */
package com.dorlelor.adsdk.innermodel;

import org.json.JSONObject;

/**
 * A slot's video settings, stored as JSON (key close_enabled: whether the player may show its
 * close button; off when missing).
 */
public class VideoConfig {
    private final boolean closeEnabled;

    public VideoConfig(JSONObject json) {
        // A missing or unreadable value gives false.
        closeEnabled = json.optBoolean("close_enabled", false);
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }
}
