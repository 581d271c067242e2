package com.fennelio.musik1;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

/**
 * A custom Application instance that is extended so it can be particular to the
 * app.
 */
public class AndromoApplication extends AirBopApplication {
    private static Context   appContext;
    private static Resources resources;

    /**
     * Fetch the application context. Beware of storing the returned instance
     * anywhere other than a local variable or memory leaks can result. This can
     * be very useful if absolutely necessary, but it should be used with care,
     * and the instance should be retrieved from the context as it's needed
     * rather than stored. Storing the instance in a member variable is
     * particularly bad.
     *
     * @return The application context, or null if it has not been set yet.
     */
    public static Context getAppContext() {
        return appContext;
    }

    private RefWatcher leakWatcher;

    /**
     * Installs multidex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Initializes the static application state, the shared components and
     * analytics.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        leakWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Accessing the singletons creates them at startup
        AppComponents components = AppComponents.Holder.INSTANCE;

        FlurryAgent.setVersionName("5.0.12");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AnalyticsCallbacks())
                .build(this, "YOUR_FLURRY_API_KEY");

        AppInitializer.init();

        DeferredComponents deferredComponents = DeferredComponents.Holder.INSTANCE;
    }
}
