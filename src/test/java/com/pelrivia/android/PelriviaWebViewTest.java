/*
 * Checks the ad WebView's callbacks by driving its WebViewClient by hand, as Example does, since
 * Robolectric's WebView renders nothing. create() builds a 320 x 50 ad whose overrides append
 * lines to events, with a flag choosing bitmap or surface capture. view() and renderer() reach the
 * private WebView and the client it was given; tests fire page, navigation and error calls on that
 * client and compare events.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelriviaWebViewTest {
    private static final String URL = "https://ads.test/landing";

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PelriviaWebView create(boolean isCapturingBitmap) {
        return new PelriviaWebView(activity, 320, 50, isCapturingBitmap, 1) {
            @Override public void OnClicked(String url) { events.add("OnClicked " + url); }
            @Override public void OnReceivedError(int statusCode, String reasonPhrase) {
                events.add("OnReceivedError " + statusCode + " " + reasonPhrase);
            }
            @Override public void Log(String message) { events.add("Log " + message); }
            @Override public void OnHtmlLoaded() { events.add("OnHtmlLoaded"); }
            @Override public void OnBitmapCaptured(Bitmap bitmap) {
                events.add("OnBitmapCaptured " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        };
    }

    private static WebView view(PelriviaWebView ad) throws Exception {
        return Example.field(ad, "webView");
    }

    private static WebViewClient renderer(PelriviaWebView ad) throws Exception {
        return shadowOf(view(ad)).getWebViewClient();
    }

    @Test
    public void loadDataHandsThePageToTheViewAndReportsItLoaded() throws Exception {
        PelriviaWebView ad = create(true);
        ad.LoadData("<p>ad</p>", URL);

        // The shadow keeps the last loadDataWithBaseURL, showing that the url became the base url
        // and the html the data.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view(ad)).getLastLoadDataWithBaseURL();
        assertEquals(URL, loaded.baseUrl);
        assertEquals("<p>ad</p>", loaded.data);
        renderer(ad).onPageStarted(view(ad), URL, null);
        renderer(ad).onPageFinished(view(ad), URL);
        assertEquals(Arrays.asList("OnHtmlLoaded"), events);
    }

    @Test
    public void htmlLoadedOnlyOncePerNavigation() throws Exception {
        PelriviaWebView ad = create(true);
        WebViewClient renderer = renderer(ad);
        renderer.onPageStarted(view(ad), URL, null);
        renderer.onPageFinished(view(ad), URL);
        // A second finish with no new start adds nothing.
        renderer.onPageFinished(view(ad), URL);
        assertEquals(1, events.size());

        // A new start re-arms the report, so the next finish reports again.
        renderer.onPageStarted(view(ad), URL, null);
        renderer.onPageFinished(view(ad), URL);
        assertEquals(Arrays.asList("OnHtmlLoaded", "OnHtmlLoaded"), events);
    }

    @Test
    public void navigationAfterATouchIsAClick() throws Exception {
        PelriviaWebView ad = create(true);
        ad.Touch(160, 25);
        assertTrue(ad.IsUnderClickProcessing());

        // After a touch, the first navigation is taken over (true), reported as the click, and
        // ends click processing.
        assertTrue(renderer(ad).shouldOverrideUrlLoading(view(ad), Example.request(URL)));
        assertEquals(Arrays.asList("OnClicked " + URL), events);
        assertFalse(ad.IsUnderClickProcessing());
    }

    @Test
    public void navigationDuringALoadIsNotAClick() throws Exception {
        PelriviaWebView ad = create(true);
        // A load that has started but not finished.
        renderer(ad).onPageStarted(view(ad), URL, null);
        ad.Touch(160, 25);

        // During the load the navigation is left to the view (false), no click is reported, and
        // the touch stays pending.
        assertFalse(renderer(ad).shouldOverrideUrlLoading(view(ad), Example.request(URL + "/next")));
        assertTrue(events.isEmpty());
        assertTrue(ad.IsUnderClickProcessing());
    }

    @Test
    public void httpErrorsReportStatusAndReason() throws Exception {
        PelriviaWebView ad = create(true);
        renderer(ad).onReceivedHttpError(view(ad), Example.request(URL),
                new WebResourceResponse("text/html", "UTF-8", 503, "Service Unavailable", null, null));
        renderer(ad).onReceivedHttpError(view(ad), Example.request(URL), null);
        // A null response gives status -1 and an empty reason, hence the trailing space.
        assertEquals(Arrays.asList("OnReceivedError 503 Service Unavailable", "OnReceivedError -1 "), events);
    }

    @Test
    public void bitmapCaptureFollowsTheViewSize() throws Exception {
        PelriviaWebView ad = create(true);
        Example.call(ad, "CaptureTexture");
        ad.Resize(300, 250);
        // Each capture uses the view's size at that moment: 320 x 50 from construction, then 300 x
        // 250 after Resize.
        Example.call(ad, "CaptureTexture");
        assertEquals(Arrays.asList("OnBitmapCaptured 320x50", "OnBitmapCaptured 300x250"), events);
    }

    @Test
    public void surfaceCaptureDrawsIntoTheAttachedSurfaceOnly() throws Exception {
        PelriviaWebView ad = create(false);
        WebSurface surface = new WebSurface(320, 50, 2) {
            @Override public void Log(String log) { events.add("Log " + log); }
            @Override public void NotifyFrameAvailable() { events.add("NotifyFrameAvailable"); }
        };
        Example.call(ad, "CaptureTexture");
        Example.idle();
        // In surface mode with no surface attached, a capture yields no frame and no log.
        assertTrue(events.isEmpty());

        ad.AttachWebSurface(surface);
        Example.call(ad, "CaptureTexture");
        Example.idle();
        // Once a surface is attached, one capture gives one notice after idle().
        assertEquals(Arrays.asList("NotifyFrameAvailable"), events);
    }
}
