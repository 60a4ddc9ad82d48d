// Stand-in for SafeDK's brand-safety SDK, an ad-monitoring service that no registry serves. It
// offers only the members this project calls and observes without changing anything.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class CreativeInfoManager {
    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
    }

    /** Hands back the response it is given, which the WebViewClient then uses. */
    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view,
            WebResourceRequest request, WebResourceResponse response) {
        return response;
    }
}
