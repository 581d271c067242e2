package com.fennelio.musik1;

/**
 * Start-up work of the app; there is none beyond what the application does itself.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void init() {
    }
}
