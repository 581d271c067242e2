package com.fennelio.musik1;

import android.app.Application;

/**
 * Stand-in for the push messaging SDK's application class: a plain Application that registers for nothing.
 */
public class AirBopApplication extends Application {
}
