// Stand-in for SafeDK's brand-safety SDK, an ad-monitoring service that no registry serves. It
// offers only the members this project calls and observes without changing anything.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}
