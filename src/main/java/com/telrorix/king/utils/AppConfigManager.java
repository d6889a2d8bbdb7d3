/*
 * Builds references under the appConfig node of FirebaseHelper's root. featureFlags, androidUpdate
 * and advancedApp are each a direct child, for example appConfig/featureFlags.
 */
package com.telrorix.king.utils;

import com.google.firebase.database.DatabaseReference;

/**
 * Central Firebase path helpers for app configuration.
 */
public final class AppConfigManager {

    private AppConfigManager() {}

    public static DatabaseReference root() {
        return FirebaseHelper.root().child("appConfig");
    }

    public static DatabaseReference featureFlags() {
        return root().child("featureFlags");
    }

    public static DatabaseReference androidUpdate() {
        return root().child("androidUpdate");
    }

    public static DatabaseReference advancedApp() {
        return root().child("advancedApp");
    }
}
