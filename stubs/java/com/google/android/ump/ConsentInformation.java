/*
 * Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
 * here serves; only the members the app calls. There is no consent server and no form: the
 * update request always succeeds, the form counts as shown and dismissed without error, and the
 * consent it gives stays in SharedPreferences "ump" until reset() clears it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String KEY = "consent_obtained";
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // This stub calls onSuccess at once and never onFailure, ignoring activity and parameters.
        // The real SDK asks a server and can fail.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public void reset() {
        preferences.edit().remove(KEY).apply();
    }

    boolean isObtained() {
        return preferences.getBoolean(KEY, false);
    }

    void store() {
        preferences.edit().putBoolean(KEY, true).apply();
    }
}
