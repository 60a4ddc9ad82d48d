// Stand-in for SafeDK's brand-safety SDK, an ad-monitoring service that no registry serves. It
// offers only the members this project calls and observes without changing anything.
package com.safedk.android.analytics.brandsafety;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class BrandSafetyUtils {
    public static void detectAdClick(Uri uri, String sdkPackage) {
    }

    public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description,
            String failingUrl) {
    }

    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, WebResourceRequest request,
            boolean result) {
    }

    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, String url, boolean result) {
    }

    public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {
    }
}
