package com.fennelio.musik1;

/**
 * The app's components that are created last when the application starts.
 */
final class DeferredComponents {
    private DeferredComponents() {
    }

    static final class Holder {
        static final DeferredComponents INSTANCE = new DeferredComponents();
    }
}
