package com.fennelio.musik1;

/**
 * Listens for the start of an analytics session.
 */
final class AnalyticsCallbacks$1 implements com.flurry.android.a.SessionListener {
    @Override
    public void onSessionStarted() {
    }
}
