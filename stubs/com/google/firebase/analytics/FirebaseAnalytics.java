// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase analytics service).
// Plain stand-in: records and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
