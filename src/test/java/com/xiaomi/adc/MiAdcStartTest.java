/*
 * Checks that MiAdcProvider initialises MiAdc from the application's meta-data when the app
 * starts, and that a later manualInit keeps those values. Each test first clears MiAdc.appContext
 * and appId. The last two tests edit the package's meta-data Bundle in place through the package
 * manager shadow, then set up the provider alone.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.syverel.archer.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider starts the SDK from the manifest's meta-data, once. */
@RunWith(RobolectricTestRunner.class)
public class MiAdcStartTest {

    @Before
    public void freshProcess() {
        MiAdc.appContext = null;
        MiAdc.appId = null;
    }

    @Test
    public void appStartInitsOnceFromMetaData() throws Exception {
        AppHost host = AppHost.start();
        // The app id comes from meta-data, and the base URL points at a local port.
        assertEquals(Long.valueOf(2882303761517000001L), MiAdc.appId);
        assertEquals("http://127.0.0.1:18089", Config.getBaseUrl());
        // manualInit after the provider's init leaves the first app id in place.
        MiAdc.manualInit(host.app, 1L, 2L);
        assertEquals(Long.valueOf(2882303761517000001L), MiAdc.appId);
    }

    @Test
    public void missingMetaDataSkipsInit() {
        // Without miAdcAppKey, setting up the provider leaves MiAdc uninitialised instead of
        // failing.
        metaData().remove("miAdcAppKey");
        Robolectric.setupContentProvider(MiAdcProvider.class, "com.syverel.archer.miadc");
        assertNull(MiAdc.appContext);
    }

    @Test
    public void valueWithoutPrefixThrows() {
        // A malformed miAdcAppId makes provider setup throw IllegalArgumentException, and
        // appContext stays null.
        metaData().putString("miAdcAppId", "2882303761517000001x");
        assertThrows(IllegalArgumentException.class,
                () -> Robolectric.setupContentProvider(MiAdcProvider.class, "com.syverel.archer.miadc"));
        assertNull(MiAdc.appContext);
    }

    private static Bundle metaData() {
        // getInternalMutablePackageInfo returns the shadow's own record, so edits to its metaData
        // are seen by a provider set up afterwards.
        String name = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name).applicationInfo.metaData;
    }
}
