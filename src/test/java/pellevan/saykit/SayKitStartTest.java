/*
 * Checks that SayKit.start reads the app key and version from the manifest metadata, builds the
 * container and registers it with Locator. It also checks that a missing or blank key, or a
 * version of 0, makes the start throw IllegalArgumentException. Each failing case edits the same
 * metadata bundle in place, so every later SayKit.start call in that test reads the changed
 * values.
 */
package pellevan.saykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pellevan.saykit.ads.Locator;
import pellevan.saykit.ads.SayKitContainer;

/** J1: the start reads the SDK metadata from the app's manifest and fills the locator. */
@RunWith(RobolectricTestRunner.class)
public class SayKitStartTest {
    @Rule
    public final Host host = new Host();
    private final Application app = host.app;

    /**
     * Returns the live metadata bundle of the package info held by the Robolectric package manager
     * shadow; edits to it are what the next start reads.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void startReadsTheManifestMetadataAndFillsTheLocator() {
        SayKitContainer sdk = host.start();
        assertEquals("demo_key", sdk.metadata.appKey);
        assertEquals(2, sdk.metadata.version);
        assertSame(sdk, Locator.getContainer());
        assertEquals("demo_key", Locator.appKeyProvider.getValue().getAppKey());
    }

    @Test
    public void aMissingOrBlankAppKeyOrABadVersionFailsTheStart() {
        metaData().remove("pellevan.saykit.appKey");
        assertEquals("Failed to get SayKit app key",
                assertThrows(IllegalArgumentException.class, () -> SayKit.start(app)).getMessage());
        // A key of only spaces fails with the same message as a removed one, so the key check
        // treats blank as missing.
        metaData().putString("pellevan.saykit.appKey", "  ");
        assertEquals("Failed to get SayKit app key",
                assertThrows(IllegalArgumentException.class, () -> SayKit.start(app)).getMessage());
        metaData().putString("pellevan.saykit.appKey", "demo_key");
        metaData().putInt("pellevan.saykit.version", 0);
        assertEquals("Failed to get SayKit version",
                assertThrows(IllegalArgumentException.class, () -> SayKit.start(app)).getMessage());
    }
}
