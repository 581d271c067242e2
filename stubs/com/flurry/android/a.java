package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics agent: it sends nothing.
 */
public final class a {
    /** Called when an analytics session starts; this stand-in starts none. */
    public interface SessionListener {
        void onSessionStarted();
    }

    /** Agent settings, with the agent's defaults. */
    public static final class a_2 {
        public static SessionListener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000L;
        public boolean e = true;
        public boolean f = false;
        public boolean g = false;
        public int h = 0;
    }

    private a() {
    }

    /** Takes the version name of the app. */
    public static void a(String version) {
    }

    /** Starts the agent with these settings; the stand-in keeps the listener, sends nothing and never calls back. */
    public static void a(SessionListener listener, boolean logEnabled, int logLevel, long d, boolean e, boolean f,
                         boolean g, int h, Context context, String apiKey) {
        a_2.a = listener;
    }
}
