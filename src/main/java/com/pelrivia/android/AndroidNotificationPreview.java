/*
 * Shows a web page, optionally preceded by a still or animated image, in a popup near the top of
 * the host activity's window, and reports clicks, page loads and load errors to native code
 * through three native callbacks. SetSettings must run first: it stores the size, corner and
 * timing values and builds the popup, whose container holds the image view under the WebView. Show
 * computes the geometry for the current orientation, slides the container in and loads the URL;
 * Hide dismisses it. Delete tears everything down and unregisters the configuration-change
 * receiver that re-places a visible popup after rotation. Page script signals readiness through a
 * JavaScript bridge, which swaps the image for the page.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

public class AndroidNotificationPreview {
    private final Activity currentActivity;
    private final long peer;

    /**
     * Script run in the page after each finished load; Show sets it before loading.
     */
    String previewJsScript;
    /**
     * True between Show and Hide; the rotation handler only moves the popup while this holds.
     */
    private boolean isVisible = false;

    /**
     * Popup container; null until SetSettings, and replaced by each CreatePopupWindow call.
     */
    private RoundedFrameLayout roundedFrameLayout;

    /**
     * Geometry in pixels, recomputed by PrepareWindow on each Show and rotation; the container
     * values are truncated to int when passed to the popup.
     */
    float screenWidth;
    float screenHeight;
    float containerX;
    float containerY;
    float containerWidth;
    float containerHeight;

    /**
     * URL reported on click: Show sets it to the requested URL and onPageFinished to the finished
     * one, so a tap during loading reports the requested URL.
     */
    private String lastUrl = "";

    private NotificationImageView imageView;
    NotificationSettings settings;

    private PopupWindow popupWindow;
    private WebView webView;
    private WebViewClient webViewClient;

    private OrientationChangeReceiver orientationChangeReceiver;
    private View.OnTouchListener touchListener;

    String js;

    /**
     * Implemented in native code; receives lastUrl on each touch-down over the popup.
     */
    public native void OnClicked(String jsonData);

    public native void OnPageLoaded(String jsonData);

    /**
     * Implemented natively; receives error text from page loads and from image decoding.
     */
    public native void OnReceivedError(String jsonData);

    /**
     * The exact message the page posts to mark itself ready, and the name under which the bridge
     * object is exposed to page script.
     */
    String previewReadyMessage;
    String previewMessenger;

    public AndroidNotificationPreview(Activity activity, long peer, String previewReadyMessage, String previewMessenger) {
        this.currentActivity = activity;
        this.imageView = new NotificationImageView(this.currentActivity);
        // Settings must exist before the WebView, since CreateWebView reads settings.Opaque, which
        // is still 0 here, so the WebView background starts fully transparent.
        this.settings = new NotificationSettings();
        this.peer = peer;
        this.previewReadyMessage = previewReadyMessage;
        this.previewMessenger = previewMessenger;

        // Shared by the WebView and the container; returning true consumes every event, so the
        // page itself never receives touches and only touch-down reports a click.
        this.touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    OnClicked(lastUrl);
                }

                return true;
            }
        };

        // The client and touch listener must exist first, because CreateWebView attaches both.
        CreateWebViewClient();
        CreateWebView();

        // On each configuration-change broadcast the geometry is recomputed; a visible popup is
        // moved and resized at once, while a hidden one picks up the new values on the next Show.
        orientationChangeReceiver = new OrientationChangeReceiver(new OrientationChangeListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                PrepareWindow();

                if (popupWindow != null && isVisible)
                    popupWindow.update((int)containerX, (int)containerY, (int)containerWidth, (int)containerHeight, true);
            }
        });

        // The receiver stays registered until Delete unregisters it, so Delete must be called once
        // the preview is no longer needed.
        IntentFilter orientationChangeIntentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        this.currentActivity.registerReceiver(orientationChangeReceiver, orientationChangeIntentFilter);
    }

    void CreateWebViewClient() {
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                lastUrl = url;
                super.onPageFinished(view, url);

                // Runs the script handed to Show in the loaded page, then reports the finished URL
                // to native code.
                webView.evaluateJavascript(previewJsScript, null);

                OnPageLoaded(lastUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                OnReceivedError(description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // A null response is reported with a fixed message; otherwise the HTTP reason
                // phrase is sent.
                OnReceivedError(response == null ? "NotificationPreview http error" : response.getReasonPhrase());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app handled the crash; returning false would
                // terminate the app process. The new WebView takes the dead one's place in the
                // container, so the next Show loads into a view the popup draws.
                if (webView != null) {
                    // The renderer crashed, destroy the current WebView and create a new one
                    if (roundedFrameLayout != null)
                        roundedFrameLayout.removeView(webView);
                    webView.destroy();
                    CreateWebView();
                    if (roundedFrameLayout != null)
                        roundedFrameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return true;
            }

            // Resource loads, page starts, requests and URL overrides are also passed to the
            // imported analytics hooks tagged with this package, while the default WebView
            // behaviour is kept.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                BrandSafetyUtils.onWebViewPageStarted("com.pelrivia", view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response goes through the analytics hook, and whatever the hook
                // returns is what the WebView uses.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, super.shouldInterceptRequest(view, request));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default decision is reported and then returned unchanged.
                boolean result = super.shouldOverrideUrlLoading(view, url);
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, url, result);
                return result;
            }
        };
    }

    void CreateWebView() {
        webView = new WebView(currentActivity);
        // With a 100% initial scale and both wide viewport and overview mode off, the page lays
        // out at the view's own width instead of a wide virtual viewport.
        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(GetTransparentColor());
        // Page script reaches postMessage through an object exposed under the configured messenger
        // name.
        webView.addJavascriptInterface(new JavaScriptInterface(), previewMessenger);
        // Starts hidden; Show or the ready message makes it visible.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(webViewClient);
        webView.setOnTouchListener(touchListener);
    }

    /**
     * Bridge methods run on a WebView background thread, which is why the view changes below are
     * posted to the UI thread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            // Only the exact ready message has an effect and any other message is ignored; on it
            // the page is shown, and a set image, which stood in for it until then, is hidden.
            if (message.equals(previewReadyMessage)) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);

                        if (imageView.IsImageSet()) {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Width and height values are fractions of the screen size for each orientation, opaque runs
     * from 0 to 1, and animation time is in seconds. Calling this rebuilds the popup, so it must
     * precede Show and Hide, which need the popup.
     */
    public void SetSettings(float opaque, float cornerRadius, float animationTime, float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        settings.Opaque = opaque;
        settings.CornerRadius = cornerRadius;
        settings.AnimationTime = animationTime;
        settings.PortraitWidth = portraitWidth;
        settings.PortraitHeight = portraitHeight;
        settings.LandscapeWidth = landscapeWidth;
        settings.LandscapeHeight = landscapeHeight;

        CreatePopupWindow();
    }

    /**
     * Null data is ignored; a decode failure leaves the previous image in place and is reported
     * through OnReceivedError with the exception message.
     */
    public void SetImage(byte[] imageData, int scale) {
        if (imageData != null) {
            try {
                imageView.SetImageData(imageData);
            } catch (Exception e) {
                OnReceivedError("Preview image error: " + e.getMessage());
            }
        }
    }

    void CreatePopupWindow() {
        // A second call replaces the popup, so the old one is closed and lets go of the image and
        // WebView before they join the new container.
        if (roundedFrameLayout != null) {
            popupWindow.dismiss();
            roundedFrameLayout.removeAllViews();
        }
        roundedFrameLayout = new RoundedFrameLayout(currentActivity);
        // The image is added before the WebView, so the WebView draws over it when both are
        // visible.
        roundedFrameLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        roundedFrameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Wrap-content size is only a starting point; Show sets the real position and size with
        // update.
        popupWindow = new PopupWindow(roundedFrameLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The background is white with the opaque alpha; its corner radius uses the raw setting in
        // pixels, while the container's clip path scales the radius by screen density.
        GradientDrawable background = new GradientDrawable();
        background.setColor(GetTransparentColor());
        background.setCornerRadius(settings.CornerRadius);
    
        roundedFrameLayout.setBackground(background);
        roundedFrameLayout.setOnTouchListener(touchListener);
    }

    /**
     * Example in portrait on a 1080 by 2400 screen with portrait width 0.9 and height 0.2: width
     * 972, height 480, x (1080 - 972) / 2 = 54 and y -480, which puts the container fully above
     * the top edge.
     */
    void PrepareWindow() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        float width = settings.LandscapeWidth;
        float height = settings.LandscapeHeight;
        float statusBarHeight = 0;

        // Landscape uses the landscape fractions and shifts x right by the navigation bar height;
        // portrait applies no shift.
        if (currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = settings.PortraitWidth;
            height = settings.PortraitHeight;
        } else {
            statusBarHeight = GetNavigationBarHeight(currentActivity);
        }

        containerWidth = screenWidth * width;
        containerHeight = screenHeight * height;
        containerX = statusBarHeight + ((screenWidth - containerWidth) / 2);
        containerY = -containerHeight;
    }

    /**
     * Order matters: geometry first, then the choice of visible view, then update and
     * showAtLocation, then the slide-in, and the load last, so the page loads into a popup already
     * on screen.
     */
    void Show(String url, String script) {
        previewJsScript = script;
        lastUrl = url;

        PrepareWindow();

        // With an image set, the image shows while the page stays hidden; the ready message later
        // reveals the page and hides the image.
        if (imageView.IsImageSet()) {
            webView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            webView.setVisibility(View.VISIBLE);
        }

        popupWindow.update((int) containerX, (int) containerY, (int) containerWidth, (int) containerHeight);

        // Slides the container from containerY pixels above its final spot down to it, and
        // fill-after keeps the end position; an animation time of 0.35 seconds gives 350 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, (int) containerY, 0);
        translateAnimation.setDuration((long) (settings.AnimationTime * 1000));
        translateAnimation.setFillAfter(true);

        popupWindow.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                (int) containerX, (int) containerY);

        roundedFrameLayout.startAnimation(translateAnimation);
        isVisible = true;

        webView.loadUrl(url);
    }

    /**
     * Only visibility changes and the popup is dismissed; the page, image and geometry stay for
     * the next Show.
     */
    void Hide() {
        webView.setVisibility(View.GONE);

        if (imageView.IsImageSet()) {
            imageView.setVisibility(View.GONE);
        }

        popupWindow.dismiss();
        isVisible = false;
    }

    /**
     * Always white, with alpha taken from the opaque setting: 0.5 gives round(127.5) = 128, and 0
     * gives full transparency.
     */
    private int GetTransparentColor() {
        return Color.argb(Math.round(settings.Opaque * 255), 255, 255, 255);
    }


    /**
     * Must be the last call: it destroys the WebView, drops the popup and image, and unregisters
     * the rotation receiver, after which the object is no longer usable.
     */
    void Delete() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();

        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }

        roundedFrameLayout.removeAllViews();
        roundedFrameLayout = null;

        popupWindow = null;
        imageView = null;
        currentActivity.unregisterReceiver(orientationChangeReceiver);
        orientationChangeReceiver = null;
    }

    public interface OrientationChangeListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * Reads the orientation from the receiving context's current configuration and passes it on;
     * the constructor's handler ignores the value and recomputes all geometry.
     */
    public class OrientationChangeReceiver extends BroadcastReceiver {
        private OrientationChangeListener orientationChangeListener;

        public OrientationChangeReceiver(OrientationChangeListener listener) {
            this.orientationChangeListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration configuration = context.getResources().getConfiguration();
            int currentOrientation = configuration.orientation;
            orientationChangeListener.onOrientationChanged(currentOrientation);
        }
    }

    /**
     * Shows either a still bitmap through the normal ImageView path or a GIF drawn frame by frame
     * in onDraw; imageSet records that one of them succeeded and stays true afterwards.
     */
    public class NotificationImageView extends ImageView {
        private Movie movie;
        private boolean isImageAnimated;
        private long movieStart;
        private boolean imageSet;

        public NotificationImageView(Context context) {
            super(context);
        }

        public boolean IsImageSet() {
            return imageSet;
        }

        public void SetImageData(byte[] imageData) {
            if (IsGifImage(imageData)) {
                SetAnimatedImage(imageData);
                isImageAnimated = true;
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // Undecodable data gives null, which SetImage reports instead of marking an image set.
                if (bitmap == null)
                    throw new IllegalArgumentException("image data could not be decoded");
                setImageBitmap(bitmap);
                isImageAnimated = false;
            }

            imageSet = true;
        }

        /**
         * Compares the first six bytes, read as text, with the two GIF signatures; null or shorter
         * data counts as not a GIF.
         */
        private boolean IsGifImage(byte[] byteArray) {
            if (byteArray == null || byteArray.length < 6)
                return false;

            String magicHeader = new String(byteArray, 0, 6);
            return magicHeader.startsWith("GIF87a") || magicHeader.startsWith("GIF89a");
        }

        /**
         * A null decode throws before any state changes, so a failed GIF keeps the previous image;
         * resetting movieStart to 0 makes the next draw restart the clock.
         */
        public void SetAnimatedImage(byte[] imageData) {
            Movie decoded = Movie.decodeByteArray(imageData, 0, imageData.length);
            if (decoded == null)
                throw new IllegalArgumentException("GIF data could not be decoded");
            movie = decoded;
            movieStart = 0;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (isImageAnimated && movie != null) {
                long now = SystemClock.uptimeMillis();

                // Zero marks the clock as not started, so the first draw records the current time
                // as the start.
                if (movieStart == 0)
                    movieStart = now;

                int duration = movie.duration();

                // A zero duration would make the modulo below divide by zero, so a 1000 ms loop is
                // used instead.
                if (duration == 0)
                    duration = 1000;

                // Example: a duration of 800 ms and 2500 ms elapsed give frame time 100.
                int relTime = (int) ((now - movieStart) % duration);
                movie.setTime(relTime);

                int movieWidth = movie.width();
                int movieHeight = movie.height();

                int viewWidth = getWidth();
                int viewHeight = getHeight();

                // Fits the whole frame inside the view: a 300 by 200 view and a 100 by 100 GIF
                // give scale 2, centered with offset (50, 0).
                float scale = Math.min((float) viewWidth / movieWidth, (float) viewHeight / movieHeight);

                canvas.save();
                canvas.translate((viewWidth - movieWidth * scale) / 2F, (viewHeight - movieHeight * scale) / 2F);
                canvas.scale(scale, scale);

                movie.draw(canvas, 0, 0);

                canvas.restore();
                // Requesting another draw keeps the animation running for as long as the view
                // draws an animated image.
                invalidate();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Touch events are reported to the analytics hook before normal dispatch.
            DetectTouchUtils.viewOnTouch("com.pelrivia", this, ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Clips its children to a rounded rectangle matching its size, so the page and image get
     * rounded corners.
     */
    private class RoundedFrameLayout extends FrameLayout {
        private float cornerRadius;
        private Path clipPath;

        public RoundedFrameLayout(Context context) {
            super(context);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            // The setting is truncated to int before scaling by density, so 12.7 at density 2
            // gives 24. It is read once, so a new radius needs a new container, which SetSettings
            // builds.
            cornerRadius = (int)settings.CornerRadius * displaymetrics.density;
            clipPath = new Path();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The clip path is rebuilt on every size change so it matches the current bounds.
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
            clipPath.close();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The clip sits inside a save and restore, so it affects only the children's drawing.
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            DetectTouchUtils.viewOnTouch("com.pelrivia", this, ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Holds the values SetSettings stores; the width and height fields are screen fractions and
     * AnimationTime is in seconds.
     */
    private class NotificationSettings {
        public int PreviewShowTime;
        public String PreviewScript;
        public float Opaque;
        public float CornerRadius;
        public float AnimationTime;
        public float PortraitWidth;
        public float PortraitHeight;
        public float LandscapeWidth;
        public float LandscapeHeight;
    }

    //region Helpers
    public int GetNavigationBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's navigation bar height dimension by name; when there is none the
        // id is 0 and the height stays 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    //endregion
}
