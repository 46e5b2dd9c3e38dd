/*
 * Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
 * here serves; only the members the app calls. There is no consent server and no form: the
 * update request always succeeds, the form counts as shown and dismissed without error, and the
 * consent it gives stays in SharedPreferences "ump" until reset() clears it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** Shows the form when no consent is stored yet; here showing it stores the consent. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (!information.isObtained()) {
            information.store();
        }
        // Reached with a null error at once, with no form or network load, unlike the SDK.
        listener.onConsentFormDismissed(null);
    }
}
