package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Stand-in for the support library's preference fragment, whose real package would pull in appcompat: a platform
 * Fragment that calls its create-preferences hook a() when created.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Creates the preferences. */
    public abstract void a();
}
