package com.squareup.a;

/**
 * Stand-in for the leak watcher the application holds: a disabled watcher that watches nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
