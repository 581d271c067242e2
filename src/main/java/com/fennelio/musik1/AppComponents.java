package com.fennelio.musik1;

/**
 * The app's shared components, created when the application starts.
 */
final class AppComponents {
    private AppComponents() {
    }

    static final class Holder {
        static final AppComponents INSTANCE = new AppComponents();
    }
}
