/*
 * Checks the notification preview's popup under Robolectric: where it is placed, when the page
 * replaces the image, which callbacks reach the overriding subclass, and what Delete leaves
 * behind. setUp builds a fresh activity and preview for each test and applies one set of settings;
 * callbacks append lines to events, which the tests compare as ordered lists. The page is driven
 * by hand: onPageFinished through the shadow's WebViewClient, the ready message through
 * Example.postMessage, and taps through Example.tap. Placement checks read the popup window's
 * layout params, whose numbers follow from the settings and the default screen size.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The default screen is 320 x 470 px in portrait, 470 x 320 px in landscape with a 48 px navigation bar.
@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationPreviewTest {
    private static final String URL = "https://ads.test/preview";
    private static final String READY = "preview-ready";
    private static final String MESSENGER = "PelriviaMessenger";
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AndroidNotificationPreview preview;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new AndroidNotificationPreview(activity, 1, READY, MESSENGER) {
            @Override public void OnClicked(String jsonData) { events.add("OnClicked " + jsonData); }
            @Override public void OnPageLoaded(String jsonData) { events.add("OnPageLoaded " + jsonData); }
            @Override public void OnReceivedError(String jsonData) { events.add("OnReceivedError " + jsonData); }
        };
        // Same argument order as in Example: opacity 1, corner 8, 0.3 s, portrait 0.9 x 0.2 and
        // landscape 0.5 x 0.3 of the screen. Each expected placement below derives from these.
        preview.SetSettings(1f, 8f, 0.3f, 0.9f, 0.2f, 0.5f, 0.3f);
    }

    /**
     * A 4 x 2 blank bitmap encoded as PNG gives SetImage real image bytes to decode.
     */
    private static byte[] image() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private WebView webView() throws Exception {
        return Example.field(preview, "webView");
    }

    private PopupWindow popup() throws Exception {
        return Example.field(preview, "popupWindow");
    }

    private WindowManager.LayoutParams placement() throws Exception {
        // PopupWindow places its content inside its own root view, whose
        // WindowManager.LayoutParams hold the window's position and size.
        return (WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams();
    }

    private void assertPlacedAt(int x, int y, int width, int height) throws Exception {
        WindowManager.LayoutParams placement = placement();
        // Comparing whole lists makes a single failure show all four numbers.
        assertEquals(Arrays.asList(x, y, width, height),
                Arrays.asList(placement.x, placement.y, placement.width, placement.height));
    }

    @Test
    public void showsLoadsReportsAndHides() throws Exception {
        preview.SetImage(image(), 1);
        preview.Show(URL, "start()");
        assertTrue(popup().isShowing());
        // Portrait 320 x 470: width 0.9 × 320 = 288, height 0.2 × 470 = 94, x = (320 - 288) / 2 =
        // 16, and y = -94, minus the height.
        assertPlacedAt(16, -94, 288, 94);
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());

        // Finishing the load makes the preview evaluate the script passed to Show and report
        // OnPageLoaded, before the tap reports OnClicked.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), URL);
        assertEquals("start()", shadowOf(webView()).getLastEvaluatedJavascript());
        Example.tap(popup().getContentView());
        assertEquals(Arrays.asList("OnPageLoaded " + URL, "OnClicked " + URL), events);

        preview.Hide();
        assertFalse(popup().isShowing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGeometryShiftsByTheNavigationBar() {
        preview.PrepareWindow();
        // Landscape 470 x 320: width 0.5 × 470 = 235, height 0.3 × 320 = 96, x = 48 + (470 - 235)
        // / 2 = 165.5 past the navigation bar, and y = -96.
        assertEquals(Arrays.asList(48 + 117.5f, -96f, 235f, 96f), Arrays.asList(
                preview.containerX, preview.containerY, preview.containerWidth, preview.containerHeight));
    }

    @Test
    public void theImageStaysUntilThePageIsReady() throws Exception {
        preview.SetImage(image(), 1);
        preview.Show(URL, "");
        View image = Example.field(preview, "imageView");
        // With an image set, the image shows first and the page waits hidden.
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());

        // Any message other than the ready one leaves the page hidden.
        Example.postMessage(webView(), MESSENGER, "other");
        assertEquals(View.GONE, webView().getVisibility());

        Example.postMessage(webView(), MESSENGER, READY);
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void withoutAnImageThePageShowsAtOnce() throws Exception {
        preview.SetImage(null, 1);
        preview.Show(URL, "");
        // There is no image to wait behind, so the page is visible at once and nothing is
        // reported.
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aConfigurationChangeMovesTheShownPopup() throws Exception {
        preview.Show(URL, "");
        // The qualifier switch alone moves nothing. The configuration broadcast reaches the
        // receiver the preview registered, and idle() delivers it.
        RuntimeEnvironment.setQualifiers("land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Example.idle();
        // The 165.5 from the landscape test lands as 165 in the integer window x.
        assertPlacedAt(165, -96, 235, 96);
    }

    @Test
    public void settingsCanBeChangedAgain() throws Exception {
        preview.Show(URL, "");
        PopupWindow first = popup();
        // New settings dismiss the popup already showing. The next Show builds it at 0.5 × 320 =
        // 160 by 0.5 × 470 = 235, with x = (320 - 160) / 2 = 80 and y = -235.
        preview.SetSettings(1f, 4f, 0.3f, 0.5f, 0.5f, 0.5f, 0.5f);
        assertFalse(first.isShowing());

        preview.Show(URL, "");
        assertPlacedAt(80, -235, 160, 235);
        // The same WebView moves into the new popup's content view.
        assertEquals(popup().getContentView(), webView().getParent());
    }

    @Test
    public void httpErrorWithoutAResponseIsReported() throws Exception {
        // A null response still reports, with a fixed message in place of a status.
        shadowOf(webView()).getWebViewClient().onReceivedHttpError(webView(), Example.request(URL), null);
        assertEquals(Arrays.asList("OnReceivedError NotificationPreview http error"), events);
    }

    @Test
    public void deleteUnregistersTheReceiver() {
        // Building the preview registers exactly one receiver with the application, and Delete
        // must leave none.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        preview.Delete();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
