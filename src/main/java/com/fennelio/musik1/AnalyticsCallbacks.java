package com.fennelio.musik1;

import com.flurry.android.FlurryAgentListener;

/**
 * Listens for the start of an analytics session.
 */
final class AnalyticsCallbacks implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
    }
}
