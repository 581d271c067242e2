package com.flurry.android;

/**
 * Stand-in for the analytics agent's listener: called when an analytics session starts.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
