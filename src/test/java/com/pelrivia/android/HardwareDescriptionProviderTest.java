/*
 * Checks the device description the provider returns, with Robolectric's ShadowBuild and
 * qualifiers setting the device it reads. Each test gets a fresh activity and a provider whose Log
 * override collects messages into logs. modelName sets the manufacturer and model and then reads
 * the name, so each naming rule takes one call.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HardwareDescriptionProviderTest {
    private final List<String> logs = new ArrayList<>();
    private HardwareDescriptionProvider device;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = new HardwareDescriptionProvider(activity, 1) {
            @Override public void Log(String message) { logs.add(message); }
        };
    }

    private String modelName(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return device.GetModelName();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void describesTheDevice() {
        // Locale.setDefault changes the JVM default, which GetSystemLocale reports as
        // language_COUNTRY.
        Locale.setDefault(new Locale("fr", "CA"));
        ShadowBuild.setVersionRelease("15.1");
        assertEquals("fr_CA", device.GetSystemLocale());
        assertEquals("Android 15.1, SDK " + Build.VERSION.SDK_INT, device.GetOSName());
        assertEquals("Google Pixel 8", modelName("google", "Pixel 8"));
        assertEquals(720, device.GetWidthPixels());
        assertEquals(1280, device.GetHeightPixels());
    }

    @Test
    public void modelNameRules() {
        // The expected names fix the rules by example. A model already prefixed with the
        // manufacturer, in any case, keeps only the model with a capital, as in Samsung-SM-G930.
        // HTC and One are joined with a space. Manufacturer x with model Z1 gives " Z1", and an
        // empty manufacturer gives an empty name.
        assertEquals("Samsung-SM-G930", modelName("Samsung", "samsung-SM-G930"));
        assertEquals("HTC One", modelName("HTC", "One"));
        assertEquals(" Z1", modelName("x", "Z1"));
        assertEquals("", modelName("", "a"));
    }

    @Test
    public void advertisingIdFallsBackWithoutPlayServices() throws Exception {
        // Starts true, so the false asserted below proves the worker wrote it.
        boolean[] updated = {true};
        Thread worker = new Thread(() -> updated[0] = device.UpdateAdvertisingInfo());
        worker.start();
        worker.join();

        assertFalse(updated[0]);
        assertEquals("", device.GetAdvertisingId());
        assertFalse(device.IsTrackingLimited());
        // With no Play services, the update fails, leaves the fallback values and logs three
        // lines.
        assertEquals(3, logs.size());
    }
}
