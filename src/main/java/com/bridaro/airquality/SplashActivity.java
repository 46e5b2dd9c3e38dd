/*
 * Every outcome of the consent step leads to openProgram. That covers a successful update followed
 * by the form's dismissal (with or without a form error) and a failed update request. The user
 * therefore always reaches the list, whether or not consent was settled.
 */
package com.bridaro.airquality;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The launcher: asks for the user's consent, showing the consent form when it is required, then
 * opens the list and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> openProgram()),
                requestError -> openProgram());
    }

    private void openProgram() {
        startActivity(new Intent(getApplicationContext(), ProgramActivity.class));
        // Finishing takes the splash off the back stack, so Back from the list does not show it
        // again.
        finish();
    }
}
