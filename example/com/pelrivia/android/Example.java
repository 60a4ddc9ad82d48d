// Plays the engine's native side, the host that is not rebuilt here: it creates each class with an
// Activity and a peer as JNI does, reaches the members JNI reaches whatever their access, and
// implements every native method by printing the callback. Where Robolectric's WebView renders
// nothing, it also plays the renderer and sends the view's WebViewClient the calls the page would
// cause. Started by Robolectric's JUnit runner; the README gives the command and its input.
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import androidx.browser.customtabs.CustomTabsCallback;

import com.pelrivia.stubs.StandInBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Runs as one JUnit test so that Robolectric supplies the Android framework. Nothing here asserts
 * anything: the printed lines, in call order, are the whole result.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Passed to the notification preview as the message that marks its page ready.
     * notificationPreview later posts this same string through the bridge, so the two must match.
     */
    private static final String READY_MESSAGE = "preview-ready";
    /**
     * The preview registers its JavaScript bridge under this name, and postMessage looks the
     * bridge up by it.
     */
    private static final String MESSENGER = "PelriviaMessenger";

    /**
     * Created once in run() and shared by every section, so all the objects live in the same
     * resumed activity.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Each input is a system property. The page is read whole and decoded as UTF-8, while the
        // image stays raw bytes for SetImage.
        String html = new String(Files.readAllBytes(Paths.get(input("html"))), StandardCharsets.UTF_8);
        String url = input("url");
        byte[] image = Files.readAllBytes(Paths.get(input("image")));
        // setup() takes the activity through create, start and resume, so views built on it can be
        // shown and popups can attach to its window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The sections run in this fixed order and each prints its own heading. A section that
        // throws stops the ones after it, since run() catches nothing.
        adInBitmap(html, url);
        adInSurface(html, url);
        customTab(url);
        deviceDescription();
        notificationPreview(url, image);
    }

    private void adInBitmap(String html, String url) throws Exception {
        print("== 1. PelriviaWebView, bitmap mode 320x50 ==");
        // The trailing true selects bitmap capture, as the heading and the false in adInSurface
        // show.
        PelriviaWebView ad = new PelriviaWebView(activity, 320, 50, true, 1) {
            @Override public void OnClicked(String url) { print("  OnClicked(" + url + ")"); }
            @Override public void OnReceivedError(int statusCode, String reasonPhrase) {
                print("  OnReceivedError(" + statusCode + ", " + reasonPhrase + ")");
            }
            @Override public void Log(String message) { print("  Log(" + message + ")"); }
            @Override public void OnHtmlLoaded() { print("  OnHtmlLoaded()"); }
            @Override public void OnBitmapCaptured(Bitmap bitmap) {
                print("  OnBitmapCaptured(" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            }
        };
        print("> LoadData(" + html.length() + " chars, " + url + "), then the page starts and finishes");
        ad.LoadData(html, url);
        // Robolectric's WebView loads and renders nothing. The client that the ad installed with
        // setWebViewClient is therefore fetched from the shadow and driven directly.
        WebView view = field(ad, "webView");
        WebViewClient renderer = shadowOf(view).getWebViewClient();
        // Started and then finished, as a real load would send them. The tests show that
        // OnHtmlLoaded fires once for such a pair.
        renderer.onPageStarted(view, url, null);
        renderer.onPageFinished(view, url);
        print("> Touch(160, 25)");
        // Touch marks a click as pending. Because the page has already finished loading, the next
        // navigation counts as the click: shouldOverrideUrlLoading returns true, OnClicked prints
        // the url, and IsUnderClickProcessing drops back to false.
        ad.Touch(160, 25);
        print("  IsUnderClickProcessing() = " + ad.IsUnderClickProcessing());
        print("> the tap navigates to " + url);
        print("  navigation cancelled in the WebView = " + renderer.shouldOverrideUrlLoading(view, request(url)));
        print("  IsUnderClickProcessing() = " + ad.IsUnderClickProcessing());
        print("> the server answers 404 Not Found");
        // The response carries only status 404 and reason Not Found, with null headers and body.
        // The ad reports them as OnReceivedError(404, Not Found).
        renderer.onReceivedHttpError(view, request(url),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        print("> CaptureTexture()");
        // In bitmap mode each capture prints OnBitmapCaptured at the view's current size: 320x50
        // here and 300x250 after the Resize below.
        call(ad, "CaptureTexture");
        print("> Resize(300, 250), CaptureTexture()");
        ad.Resize(300, 250);
        call(ad, "CaptureTexture");
        print("> EvaluateJavascript(document.title)");
        ad.EvaluateJavascript("document.title");
        // The shadow records the script the view was handed without running it, so this prints
        // that script, not a page title.
        print("  the WebView evaluates: " + shadowOf(view).getLastEvaluatedJavascript());
        print("> Destroy()");
        ad.Destroy();
    }

    private void adInSurface(String html, String url) throws Exception {
        print("== 2. WebSurface 320x50 and PelriviaWebView in surface mode ==");
        // The surface is the same 320x50 as the ad it is attached to. The ad is built with false,
        // so its captures go to this surface instead of a bitmap.
        WebSurface surface = new WebSurface(320, 50, 2) {
            @Override public void Log(String log) { print("  Log(" + log + ")"); }
            @Override public void NotifyFrameAvailable() { print("  NotifyFrameAvailable()"); }
        };
        PelriviaWebView ad = new PelriviaWebView(activity, 320, 50, false, 3) {
            @Override public void Log(String message) { print("  Log(" + message + ")"); }
        };
        // Attached before any capture, because the tests show that a capture with no surface
        // attached produces no frame.
        ad.AttachWebSurface(surface);
        ad.LoadData(html, url);
        print("> CaptureTexture() draws into the surface; the frame-available event arrives");
        call(ad, "CaptureTexture");
        // The frame-available notice is posted to the main looper, so NotifyFrameAvailable prints
        // only once idle() runs it.
        idle();
        print("> AttachToGLContext(1), UpdateTexImage(), DetachFromGLContext()");
        // These three calls run between the two captures and before Destroy. After Destroy, the
        // tests show AttachToGLContext logging a NullPointerException instead.
        surface.AttachToGLContext(1);
        surface.UpdateTexImage();
        surface.DetachFromGLContext();
        print("> CaptureTexture(), then Destroy() before its frame-available event arrives");
        // This frame is posted, but Destroy runs before idle(). The tests show no
        // NotifyFrameAvailable following a destroyed surface, so the idle below prints nothing for
        // it.
        call(ad, "CaptureTexture");
        surface.Destroy();
        idle();
        ad.Destroy();
    }

    private void customTab(String url) throws Exception {
        print("== 3. PelriviaTabs, with the stand-in browser installed ==");
        // Installed before PelriviaTabs is built, because building it without a Custom Tabs
        // browser reports that the service is not supported.
        StandInBrowser browser = StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 4) {
            @Override public void OnReceivedError(String message) { print("  OnReceivedError(" + message + ")"); }
            @Override public void OnBrowserOpened() { print("  OnBrowserOpened()"); }
            @Override public void OnBrowserClosed() { print("  OnBrowserClosed()"); }
            @Override public void OnBrowserFinishedLoading(String url) {
                print("  OnBrowserFinishedLoading(" + url + ")");
            }
        };
        // Runs what creating the tabs posted to the main thread before support is read, as the
        // tests' create() also does.
        idle();
        print("  IsTabsSupported() = " + tabs.IsTabsSupported());
        print("> Open(" + url + ")");
        tabs.Open(url);
        // Pops the next intent the activity started, or null when it started none; the print
        // handles both cases.
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("  started " + (started == null ? "nothing" : started.getAction() + " in " + started.getPackage()
                + " for " + started.getData()));
        print("> the tab is shown, finishes loading and is hidden");
        // Each event goes to the session callback the browser kept from newSession. The tests map
        // these to OnBrowserOpened, OnBrowserFinishedLoading with the opened url, and
        // OnBrowserClosed, read after an idle.
        browser.sendNavigationEvent(CustomTabsCallback.TAB_SHOWN);
        browser.sendNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED);
        browser.sendNavigationEvent(CustomTabsCallback.TAB_HIDDEN);
        idle();
        print("> Open(not a url)");
        // An invalid url; the tests show it reports OnReceivedError and starts no activity.
        tabs.Open("not a url");
    }

    private void deviceDescription() throws Exception {
        print("== 4. HardwareDescriptionProvider ==");
        HardwareDescriptionProvider device = new HardwareDescriptionProvider(activity, 5) {
            @Override public void Log(String message) { print("  Log(" + message + ")"); }
        };
        print("  GetSystemLocale() = " + device.GetSystemLocale());
        print("  GetOSName() = " + device.GetOSName());
        print("  GetModelName() = " + device.GetModelName());
        print("  GetUserAgent() = " + device.GetUserAgent());
        print("  GetWidthPixels() = " + device.GetWidthPixels());
        print("  GetHeightPixels() = " + device.GetHeightPixels());
        print("> UpdateAdvertisingInfo() off the main thread");
        // A one-slot array carries the result out of the lambda, which can capture only
        // effectively final locals. join() waits for the worker and makes its write visible here.
        boolean[] updated = new boolean[1];
        Thread worker = new Thread(() -> updated[0] = device.UpdateAdvertisingInfo());
        worker.start();
        worker.join();
        // Without Play services, as in the tests, this prints false, then an empty id and tracking
        // not limited.
        print("  UpdateAdvertisingInfo() = " + updated[0]);
        print("  GetAdvertisingId() = \"" + device.GetAdvertisingId() + "\"");
        print("  IsTrackingLimited() = " + device.IsTrackingLimited());
    }

    private void notificationPreview(String url, byte[] image) throws Exception {
        print("== 5. AndroidNotificationPreview ==");
        // The preview is handed the ready message and the bridge name. The page must use both for
        // the image to give way to the page.
        AndroidNotificationPreview preview = new AndroidNotificationPreview(activity, 6, READY_MESSAGE, MESSENGER) {
            @Override public void OnClicked(String jsonData) { print("  OnClicked(" + jsonData + ")"); }
            @Override public void OnPageLoaded(String jsonData) { print("  OnPageLoaded(" + jsonData + ")"); }
            @Override public void OnReceivedError(String jsonData) { print("  OnReceivedError(" + jsonData + ")"); }
        };
        print("> SetSettings(opaque 0.9, corner 12, 0.3 s, portrait 0.9 x 0.25, landscape 0.5 x 0.4)");
        // On the default 320 x 470 px portrait screen the tests use, 0.9 x 0.25 gives a 288 x
        // 117.5 container at x = (320 - 288) / 2 = 16 and y = -117.5, minus its height.
        preview.SetSettings(0.9f, 12f, 0.3f, 0.9f, 0.25f, 0.5f, 0.4f);
        print("> SetImage(" + image.length + " bytes, 1), Show(" + url + ", script)");
        preview.SetImage(image, 1);
        preview.Show(url, "document.body.style.margin = '0'");
        print("  popup at " + preview.containerX + ", " + preview.containerY + ", size "
                + preview.containerWidth + " x " + preview.containerHeight);
        WebView view = field(preview, "webView");
        View imageView = field(preview, "imageView");
        print("> the page finishes");
        // Finishing the page makes the preview evaluate the script given to Show and report
        // OnPageLoaded with the url.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        print("  the WebView evaluates: " + shadowOf(view).getLastEvaluatedJavascript());
        print("> the page posts " + READY_MESSAGE + " to " + MESSENGER);
        // An image was set, so the page stays hidden behind it until this exact message arrives.
        // Then the WebView shows and the image goes, printing true and false.
        postMessage(view, MESSENGER, READY_MESSAGE);
        print("  WebView visible = " + (view.getVisibility() == View.VISIBLE)
                + ", image visible = " + (imageView.getVisibility() == View.VISIBLE));
        print("> a tap on the popup");
        PopupWindow popup = field(preview, "popupWindow");
        // The popup's content view gets the tap, which the preview reports as OnClicked with the
        // url.
        tap(popup.getContentView());
        print("> Hide()");
        preview.Hide();
        print("  popup showing = " + popup.isShowing());
        print("> Delete()");
        // Delete also unregisters the receiver the preview registered when it was built, as the
        // tests check.
        preview.Delete();
    }

    private static String input(String name) {
        // A missing property throws NullPointerException naming the flag to pass, for example
        // "-Durl=... is required".
        return Objects.requireNonNull(System.getProperty(name), "-D" + name + "=... is required");
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** Runs what is posted to the main thread, as the app's looper would. */
    static void idle() {
        // Only tasks due at the current clock run; anything posted with a delay stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads a field whatever its access, as JNI does. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws ReflectiveOperationException {
        // Starts at the runtime class and climbs, because callers pass anonymous subclasses, which
        // do not declare the field themselves. getDeclaredField sees only one class's own fields,
        // of any access.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast to T is erased, so a wrong expected type fails as a ClassCastException
                // at the caller's assignment, not here.
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // Declared further up.
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method without arguments whatever its access, as JNI does. */
    static void call(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // With no parameter types, only a no-argument method matches, and the first class
                // up the chain that declares one wins.
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                // An exception thrown by the method comes back wrapped in
                // InvocationTargetException, a ReflectiveOperationException, so it leaves through
                // this method's throws clause.
                method.invoke(target);
                return;
            } catch (NoSuchMethodException e) {
                // Declared further up.
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The page's JavaScript calling the bridge the view was given under that name. */
    static void postMessage(WebView view, String messenger, String message) throws ReflectiveOperationException {
        Object bridge = shadowOf(view).getJavascriptInterface(messenger);
        // Looked up on the bridge's own class with exactly one String parameter, the method a page
        // script would call.
        Method postMessage = bridge.getClass().getDeclaredMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }

    /** A finger that goes down on the view and lifts. */
    static void tap(View view) {
        // Down and up share one timestamp and the point 10,10 in the view's own coordinates, so
        // the press has no duration and no movement. The events go straight to the view, with no
        // hit test from the screen.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A main-frame GET of the url, as the WebView hands its client. */
    static WebResourceRequest request(String url) {
        // hasGesture true and isForMainFrame true make this look like a user-started top-level
        // GET, with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
