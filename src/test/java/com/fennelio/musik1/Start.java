/*
 * Resolves a screen class, launches it through Device, waits until its list shows rows, prints
 * them and saves a rendered PNG of the whole window. GraphicsMode NATIVE makes Robolectric draw
 * real pixels, so the screenshot shows the layout rather than a blank bitmap.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android does, the application first, then a launcher screen: the one that -Dscreen names, else
 * the first launcher of the manifest. Prints the screen's title and list rows and writes its screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        // An empty default means no -Dscreen was given.
        String name = System.getProperty("screen", "");
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
            List<ResolveInfo> launchers = device.app.getPackageManager().queryIntentActivities(launcher, 0);
            // Takes the first match from the package manager; a manifest with no launcher makes
            // get(0) throw IndexOutOfBoundsException.
            name = launchers.get(0).activityInfo.name;
        }
        // A name with a dot is used as a full class name; one without is taken as a simple name in
        // the app's package.
        Class<? extends Activity> screen = Class.forName(name.contains(".") ? name : "com.fennelio.musik1." + name).asSubclass(Activity.class);
        Activity activity = device.launch(screen).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits for an adapter with items and for rows laid out, since an empty child list would
        // print no rows.
        device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        System.out.println("Screen: " + screen.getSimpleName());
        System.out.println("Title:  " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView description = row.findViewById(R.id.row_description);
            // Rows are numbered from 1, and the description is appended after " - " only when it
            // is VISIBLE.
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : ""));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", "screen-" + screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        assertTrue(png.length() > 0);
    }
}
