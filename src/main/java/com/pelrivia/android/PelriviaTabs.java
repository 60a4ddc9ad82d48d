/*
 * Opens web pages in a Custom Tab and reports what happens to them to native code through the
 * native On* methods. The constructor binds to the Custom Tabs service of the browser that
 * CustomTabsClient.getPackageName picks. Once that service connects, the client is warmed up and a
 * session is created with a callback that turns navigation events into OnBrowserFinishedLoading,
 * OnBrowserOpened and OnBrowserClosed. Open checks the url, stores it in currentUrl for the finish
 * event, and launches it through LaunchUrl with whatever session exists at that moment.
 * IsTabsSupported reports whether a provider was found at construction.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class PelriviaTabs {
    /**
     * Set only in BindCustomTabsService; true means a provider package was found, not that the
     * service connection has completed.
     */
    private boolean isSupported;

    /**
     * Null until onCustomTabsServiceConnected runs and null again after a disconnect, so a tab
     * opened in those windows is built without a session and its events do not pass through
     * tabsCallback.
     */
    private CustomTabsSession tabsSession;
    private CustomTabsClient tabsClient;
    private CustomTabsServiceConnection tabsServiceConnection;
    private CustomTabsCallback tabsCallback;
    private final Activity currentActivity;

    /**
     * The last url given to Open; every NAVIGATION_FINISHED event reports this value, even when
     * the tab has since navigated elsewhere.
     */
    private String currentUrl;
    private final long peer;

    public PelriviaTabs(Activity activity, long peer) {
        currentActivity = activity;
        this.peer = peer;

        BindCustomTabsService();
    }

    public void Open(String url) {
        // An invalid url is reported as an error and never reaches currentUrl.
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }

        // Any exception from building or launching the intent becomes an OnReceivedError message
        // instead of propagating to the caller.
        try {
            currentUrl = url;
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(tabsSession)
                    .build();

            LaunchUrl(customTabsIntent, currentActivity, Uri.parse(url));
        } catch (Exception e) {
            OnReceivedError("Failed to open PelriviaTabs. " + e.toString());
        }
    }

    public boolean IsTabsSupported() {
        return isSupported;
    }

    private void BindCustomTabsService() {
        // A null package list lets CustomTabsClient choose among all installed providers; a null
        // result means no browser on the device offers the Custom Tabs service.
        String packageName = CustomTabsClient.getPackageName(currentActivity.getApplicationContext(), null);
        if (packageName == null) {
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
            return;
        }

        isSupported = true;

        tabsCallback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // Other navigation events, such as NAVIGATION_STARTED or NAVIGATION_FAILED, match
                // no case and are ignored.
                switch (navigationEvent) {
                    case NAVIGATION_FINISHED:
                        OnBrowserFinishedLoading(currentUrl);
                        break;
                    case TAB_SHOWN:
                        OnBrowserOpened();
                        break;
                    case TAB_HIDDEN:
                        OnBrowserClosed();
                        break;
                }
            }
        };

        tabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
                tabsClient = client;
                // warmup with flags 0 asks the browser to initialise before the first launch; the
                // session created next is the one Open passes to the intent builder.
                tabsClient.warmup(0L);
                tabsSession = tabsClient.newSession(tabsCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing both references makes any later Open build its intent without a
                // session.
                tabsClient = null;
                tabsSession = null;
            }
        };

        // Bind custom tabs service
        CustomTabsClient.bindCustomTabsService(currentActivity, packageName, tabsServiceConnection);
    }

    // Launches the tab through SafeDK's brand safety tracking; does nothing for a null uri
    public static void LaunchUrl(CustomTabsIntent intent, Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        // The uri is handed to BrandSafetyUtils under the "com.pelrivia" key before the tab is
        // launched.
        BrandSafetyUtils.detectAdClick(uri, "com.pelrivia");
        intent.launchUrl(context, uri);
    }

    // Native event callbacks
    public native void OnReceivedError(String message);

    public native void OnBrowserOpened();

    public native void OnBrowserClosed();

    public native void OnBrowserFinishedLoading(String url);
}
