/*
 * Checks the Custom Tabs wrapper with and without a browser installed in Robolectric's package
 * manager. create() builds the tabs with callbacks that append to events, then idles the main
 * looper so that work the constructor posted has run. With StandInBrowser installed, a test opens
 * a url, reads the started intent, and sends navigation events through the browser's kept session.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;

import com.pelrivia.stubs.StandInBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelriviaTabsTest {
    private static final String URL = "https://ads.test/landing";

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PelriviaTabs create() {
        PelriviaTabs tabs = new PelriviaTabs(activity, 1) {
            @Override public void OnReceivedError(String message) { events.add("OnReceivedError " + message); }
            @Override public void OnBrowserOpened() { events.add("OnBrowserOpened"); }
            @Override public void OnBrowserClosed() { events.add("OnBrowserClosed"); }
            @Override public void OnBrowserFinishedLoading(String url) { events.add("OnBrowserFinishedLoading " + url); }
        };
        // Runs what the constructor posted to the main thread before any test reads support or
        // events.
        Example.idle();
        return tabs;
    }

    @Test
    public void opensTheUrlInTheBrowserAndReportsTheTab() throws Exception {
        // Installed before create(), so the tabs find the browser when they are built.
        StandInBrowser browser = StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = create();
        assertTrue(tabs.IsTabsSupported());

        tabs.Open(URL);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The url goes to the browser's own package as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(StandInBrowser.PACKAGE, started.getPackage());
        assertEquals(Uri.parse(URL), started.getData());

        browser.sendNavigationEvent(CustomTabsCallback.TAB_SHOWN);
        browser.sendNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED);
        // NAVIGATION_FAILED is in the sequence but adds nothing to the expected list.
        browser.sendNavigationEvent(CustomTabsCallback.NAVIGATION_FAILED);
        browser.sendNavigationEvent(CustomTabsCallback.TAB_HIDDEN);
        Example.idle();
        assertEquals(Arrays.asList("OnBrowserOpened", "OnBrowserFinishedLoading " + URL, "OnBrowserClosed"), events);
    }

    @Test
    public void withoutABrowserTabsAreNotSupported() {
        PelriviaTabs tabs = create();
        assertFalse(tabs.IsTabsSupported());
        // With no browser, building the tabs alone reports the error.
        assertEquals(Arrays.asList("OnReceivedError CustomTabsService is not supported"), events);
    }

    @Test
    public void anInvalidUrlIsReportedAndNotOpened() throws Exception {
        StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = create();
        tabs.Open("not a url");
        assertEquals(Arrays.asList("OnReceivedError PelriviaTabs. Url is not valid"), events);
        // The invalid url is reported, and no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
