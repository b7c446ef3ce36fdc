/*
 * Robolectric test that the package's launch entry resolves to SwipeHomeActivity, and that this
 * screen shows the support action bar titled with the app name.
 */
package com.renrira.antithefalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does: the package's launch intent, then its activity. */
@RunWith(RobolectricTestRunner.class)
public class SwipeHomeActivityTest {

    @Test
    public void launcherOpensHomeScreenUnderTitledActionBar() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the merged manifest's launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SwipeHomeActivity.class.getName(), launch.getComponent().getClassName());

        SwipeHomeActivity home = Robolectric.buildActivity(SwipeHomeActivity.class, launch).setup().get();
        assertTrue(home.getSupportActionBar().isShowing());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
        // android.R.id.content is the frame that setContentView fills, so a count of one means a
        // single root layout was set.
        assertEquals(1, ((ViewGroup) home.findViewById(android.R.id.content)).getChildCount());
    }
}
