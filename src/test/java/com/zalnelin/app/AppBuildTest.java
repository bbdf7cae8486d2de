/*
 * Checks under Robolectric that MainActivity launches with its bridge holding seven named plugins,
 * and that generated resource ids resolve to the expected launcher icon, app label, accessibility
 * config and launch theme.
 */
package com.zalnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {

    @Test
    public void mainActivityStartsWithAllSevenPlugins() {
        // AppHarness.launch also idles the loopers, so plugin registration has finished before the
        // lookups below.
        MainActivity activity = AppHarness.launch();
        assertTrue(!activity.isFinishing());
        // Each id is the assertion message, so a failure names the plugin for which getPlugin
        // returned null.
        for (String id : new String[] {"Contacts", "Guard", "Offline", "NfcTag", "DeviceBridge", "ExportPlugin", "PackageReceive"}) {
            assertNotNull(id, activity.getBridge().getPlugin(id));
        }
    }

    @Test
    public void rJavaNumbersNameTheLinkedResources() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("com.zalnelin.app:mipmap/ic_launcher", ctx.getResources().getResourceName(R.mipmap.ic_launcher));
        // The label the package manager reports must equal the app_name string.
        assertEquals(ctx.getString(R.string.app_name),
            ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString());
        // The manifest's application icon must be this mipmap id.
        assertEquals(R.mipmap.ic_launcher,
            ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).icon);
        assertEquals("com.zalnelin.app:xml/guard_accessibility_config",
            ctx.getResources().getResourceName(R.xml.guard_accessibility_config));
        assertEquals("com.zalnelin.app:style/AppTheme.NoActionBarLaunch",
            ctx.getResources().getResourceName(R.style.AppTheme_NoActionBarLaunch));
    }
}
