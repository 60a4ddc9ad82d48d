/*
 * Answers native-code queries about the device: locale, OS string, model name, user agent, screen
 * size and advertising identifier. Advertising values come from a cached result that
 * UpdateAdvertisingInfo must fetch first; before that, or on any failure, the getters log the
 * error through the native Log and return an empty string or false. Screen size is read once on
 * first use and reused.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class HardwareDescriptionProvider {
    private long peer;
    private Activity mainActivity;
    private DisplayMetrics displaymetrics = null;
    private AdvertisingIdClient.Info adIdInfo = null;

    /**
     * @param activity Target activity
     */
    HardwareDescriptionProvider(Activity activity, long peer) {
        this.peer = peer;
        this.mainActivity = activity;
    }

    public String GetSystemLocale() {
        // Language and country joined by an underscore, such as en_US; an empty country leaves a
        // trailing underscore.
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    public String GetOSName() {
        return String.format("Android %s, SDK %d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * If the model already begins with the maker name, ignoring case, the model alone is used;
     * otherwise the capitalized maker is prefixed, so maker zeta with model Z1 gives Zeta Z1.
     */
    public String GetModelName() {
        String manu = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manu.toLowerCase())) {
            return Capitalize(model);
        } else {
            return Capitalize(manu) + " " + model;
        }
    }

    /**
     * Refreshes the cached advertising info. When the lookup throws, for instance when it is
     * called on the main thread, this returns false and keeps the earlier value.
     */
    public boolean UpdateAdvertisingInfo() {
        try {
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());
            return true;
        } catch (Exception e) {
            Log(e.toString());
            return false;
        }
    }

    public String GetAdvertisingId() {
        String adId = "";
        try { adId = adIdInfo.getId(); }
        catch (Exception e) { Log(e.toString()); }
        return adId;
    }

    public boolean IsTrackingLimited() {
        boolean trackingLimited = false;
        try {
            trackingLimited = adIdInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Log(e.toString());
        }
        return trackingLimited;
    }

    public String GetUserAgent() {
        String userAgent = "";
        try {
            userAgent = WebSettings.getDefaultUserAgent(mainActivity.getApplicationContext());
        } catch (Exception e) {
            Log(e.toString());
        }
        return userAgent;
    }

    public int GetHeightPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.heightPixels;
    }

    public int GetWidthPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.widthPixels;
    }

    public native void Log(String message);

    /**
     * Metrics are cached after the first call, so later size changes such as rotation are not
     * reflected.
     */
    private void UpdateDisplayMetricsIfNeeded() {
        if (displaymetrics == null) {
            displaymetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
    }

    /**
     * Strings under two characters come back empty, so a one-letter maker yields a name that
     * starts with a space.
     */
    private String Capitalize(String s) {
        if (s == null || s.length() < 2) {
            return "";
        }
        char firstChar = s.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return s;
        } else {
            return Character.toUpperCase(firstChar) + s.substring(1);
        }
    }
}
