package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics agent: it sends nothing.
 */
public final class FlurryAgent {
    /** Agent settings; the stand-in starts no session, so it never calls the listener back. */
    public static final class Builder {
        public Builder withListener(FlurryAgentListener listener) {
            return this;
        }

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        /** Would start the agent with these settings; the stand-in sends nothing. */
        public void build(Context context, String apiKey) {
        }
    }

    private FlurryAgent() {
    }

    /** Takes the version name of the app. */
    public static void setVersionName(String version) {
    }
}
