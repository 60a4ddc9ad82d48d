// Stand-in for a browser that offers Custom Tabs, a host program that Robolectric does not have.
// It answers warmup and newSession, keeps the session's token so that its caller can send the
// session navigation events, and answers its other calls with false or null. install() makes it
// the device's browser in Robolectric, for the example and the tests alike.
package com.pelrivia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "com.pelrivia.stubs.browser";

    private CustomTabsSessionToken session;

    /**
     * Registers the browser's Custom Tabs service and its activity for VIEW http with the package
     * manager, and its binder for bindService.
     */
    public static StandInBrowser install(Application application) throws PackageManager.NameNotFoundException {
        ComponentName service = new ComponentName(PACKAGE, StandInBrowser.class.getName());
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");

        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, view);

        StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        shadowOf(application).setComponentNameAndServiceForBindService(service,
                browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
        return browser;
    }

    /** Sends the open session a navigation event, as the browser's tab would. */
    public void sendNavigationEvent(int navigationEvent) {
        session.getCallback().onNavigationEvent(navigationEvent, null);
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        session = sessionToken;
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
            List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin,
            Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
