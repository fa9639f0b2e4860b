/*
 * Smoke-tests app start-up under Robolectric. It resolves every launcher activity in the package,
 * builds each one to the resumed state, drains the services it started, and requires a non-empty
 * list. Each screen's titles are printed, and the screen is destroyed before the next one.
 */
package com.JalleNia.ahkamnew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The app's start, with Robolectric as its host: launches each launcher activity of the manifest,
 * hands each service intent that the app starts to its service until none is left, and prints the
 * track titles that the screen then lists. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> screens = context.getPackageManager().queryIntentActivities(launcher, 0);
        // Fails if the manifest declares no launcher activity for this package.
        assertFalse(screens.isEmpty());
        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(launcher).setClassName(context, screen.activityInfo.name);
            // asSubclass throws ClassCastException for a class that isn't an Activity.
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, so onCreate has already
            // asked for its services.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Without this step the started intents only queue up, and no playlist broadcast ever
            // fills the list.
            ServiceHost.runStartedServices();

            // Each launcher screen is expected to be a ListActivity; the cast fails otherwise.
            ListAdapter tracks = ((ListActivity) controller.get()).getListAdapter();
            assertTrue(tracks != null && tracks.getCount() > 0);
            System.out.println(screen.activityInfo.name + " lists:");
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("  " + tracks.getItem(i));
            }
            // Destroying runs onDestroy, which unregisters the screen's receiver before the next
            // screen starts.
            controller.destroy();
        }
    }
}
