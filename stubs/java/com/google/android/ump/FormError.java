/*
 * Stand-in for Google's User Messaging Platform SDK (com.google.android.ump), which no registry
 * here serves; only the members the app calls. There is no consent server and no form: the
 * update request always succeeds, the form counts as shown and dismissed without error, and the
 * consent it gives stays in SharedPreferences "ump" until reset() clears it.
 */
package com.google.android.ump;

/** An error of the consent flow; the stand-in never reports one. */
public final class FormError {
}
