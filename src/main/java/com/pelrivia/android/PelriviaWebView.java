/*
 * Renders HTML off screen in a WebView laid out at a set width and height, and copies its output
 * either into a reused Bitmap handed to OnBitmapCaptured or onto an attached WebSurface. Content
 * comes in through LoadData and EvaluateJavascript; input comes in through Touch, which
 * synthesises a tap. The WebViewClient tracks page state in isLoading and isAlreadyLoaded, so
 * completion is reported once through OnHtmlLoaded and a navigation outside a page load is
 * cancelled and reported through OnClicked. HTTP errors, resource loads, requests and url
 * overrides are also passed to CreativeInfoManager or BrandSafetyUtils. Destroy releases the
 * bitmap and the WebView.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public class PelriviaWebView {
    private Activity mainActivity;
    private WebView webView;
    private WebViewClient webViewClient;
    private WebSurface webSurface;
    private Canvas bitmapCanvas;
    private Bitmap bitmap;
    private long peer;
    /**
     * Fixed at construction; it picks between the Bitmap path and the WebSurface path in
     * CaptureTexture and decides whether Resize drops the bitmap.
     */
    private boolean isCapturingBitmap = false;
    /**
     * True from onPageStarted until onPageFinished; while true, url overrides are allowed to load
     * instead of being reported as clicks.
     */
    private boolean isLoading = false;
    /**
     * Makes OnHtmlLoaded fire at most once per onPageStarted, even if onPageFinished arrives more
     * than once.
     */
    private boolean isAlreadyLoaded = false;
    /**
     * Set by Touch and cleared when a navigation is reported as a click; it is package-visible and
     * also read through IsUnderClickProcessing.
     */
    boolean isUnderClickProcessing = false;

    private int width;
    private int height;

    public PelriviaWebView(Activity activity, int width, int height, boolean isCapturingBitmap, long peer) {
        this.peer = peer;
        this.mainActivity = activity;
        this.isCapturingBitmap = isCapturingBitmap;
        this.width = width;
        this.height = height;

        webView = new WebView(mainActivity);
        // An initial scale of 100 percent keeps page content unzoomed.
        webView.setInitialScale(100);
        // A WebView with no parent view is never measured by the system, so this explicit layout
        // gives it the size that drawing and touch coordinates rely on.
        webView.layout(0, 0, width, height);

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        // MIXED_CONTENT_ALWAYS_ALLOW lets an https page load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                isLoading = true;
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);

                if (isAlreadyLoaded) return;
                isAlreadyLoaded = true;
                OnHtmlLoaded();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // A null response is still reported, as status -1 with an empty reason.
                int statusCode = -1;
                String reasonPhrase = "";
                if (errorResponse != null) {
                    statusCode = errorResponse.getStatusCode();
                    reasonPhrase = errorResponse.getReasonPhrase();
                }

                OnReceivedError(statusCode, reasonPhrase);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the host handled the render process loss, so the
                // app process is not ended along with it.
                if (webView != null) {
                    webView.destroy();
                }

                return true;
            }

            // Navigation outside of page loading is treated as a click and handed to the native side
            public boolean HandleClickNavigation(final WebView view, final WebResourceRequest request) {
                // During a page load, redirects and script navigations return false and load
                // normally; otherwise the url goes to OnClicked, and returning true cancels the
                // load so the page stays as it was.
                if (!isLoading) {
                    isUnderClickProcessing = false;
                    OnClicked(request.getUrl().toString());
                    return true;
                }

                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                BrandSafetyUtils.onWebViewReceivedError("com.pelrivia", view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default interception result, normally null so the WebView fetches the
                // request itself, is passed through CreativeInfoManager, and whatever it returns
                // becomes the response.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, super.shouldInterceptRequest(view, request));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
                // The same click decision is handed to BrandSafetyUtils before it is returned to
                // the WebView.
                boolean isClicked = HandleClickNavigation(view, webResourceRequest);
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, webResourceRequest, isClicked);
                return isClicked;
            }
        };

        webView.setWebViewClient(webViewClient);
    }

    public void SetWebContentsDebuggingEnabled(boolean enabled) {
        if (webView != null) {
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process; the null check only requires this instance to still hold a view.
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    /**
     * In bitmap mode the bitmap and canvas are created on first use at the current width and
     * height and then reused, so each capture redraws the same pixels before OnBitmapCaptured. In
     * surface mode nothing is drawn until AttachWebSurface has supplied a surface.
     */
    private void CaptureTexture() {
        if (webView == null) return;

        if (isCapturingBitmap) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            if (bitmapCanvas == null) {
                bitmapCanvas = new Canvas(bitmap);
            }

            webView.draw(bitmapCanvas);
            OnBitmapCaptured(bitmap);
        } else {
            if (webSurface != null) {
                Canvas canvas = webSurface.GetCanvas();
                // Each canvas taken from GetCanvas is returned through UnlockAndPostCanvas once
                // drawn.
                webView.draw(canvas);
                webSurface.UnlockAndPostCanvas(canvas);
            }
        }
    }

    public void AttachWebSurface(WebSurface surface) {
        webSurface = surface;
    }

    public void LoadData(String data, String baseUrl) {
        try {
            // The html is loaded as UTF-8 against baseUrl, so relative links resolve as if the
            // page were served from it; exceptions only go to the native Log.
            webView.loadDataWithBaseURL(baseUrl, data, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void EvaluateJavascript(String js) {
        // Runs the script in the current page with no result callback, so any return value is
        // discarded.
        webView.evaluateJavascript(js, null);
    }

    public void Touch(int x, int y) {
        try {
            // Set before the events are sent; a click navigation clears it in
            // HandleClickNavigation, so it stays true after a tap only if no click navigation has
            // happened since.
            isUnderClickProcessing = true;

            long startTime = SystemClock.uptimeMillis();
            // Both events share a down time of now and an event time 100 ms later, so ACTION_DOWN
            // then ACTION_UP at the same x and y read as one short tap in the WebView's own pixel
            // coordinates.
            long endTime = SystemClock.uptimeMillis() + 100;

            if (webView != null) {
                webView.onTouchEvent(MotionEvent.obtain(startTime, endTime, MotionEvent.ACTION_DOWN, x, y, 0));
                webView.onTouchEvent(MotionEvent.obtain(startTime, endTime, MotionEvent.ACTION_UP, x, y, 0));
            }
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void Resize(int width, int height) {
        // The view is laid out again first; in bitmap mode, dropping the bitmap and canvas makes
        // the next capture allocate at the new size instead of drawing into the old one.
        webView.layout(0, 0, width, height);
        this.width = width;
        this.height = height;

        if (isCapturingBitmap) {
            if (bitmap != null) {
                bitmap.recycle();
            }

            bitmap = null;
            bitmapCanvas = null;
        }
    }

    public boolean IsUnderClickProcessing() {
        return isUnderClickProcessing;
    }

    public void Destroy() {
        try {
            // WebView.destroy runs last, after the surface and bitmap are released; any exception
            // is logged rather than thrown.
            webSurface = null;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                bitmapCanvas = null;
            }

            if (webView != null) {
                webView.destroy();
            }

        } catch (Exception e) {
            Log(e.toString());
        }
    }

    //region Native event callbacks
    public native void OnClicked(String url);

    public native void OnReceivedError(int statusCode, String reasonPhrase);

    public native void Log(String message);

    public native void OnHtmlLoaded();

    public native void OnBitmapCaptured(Bitmap bitmap);
    //endregion
}
