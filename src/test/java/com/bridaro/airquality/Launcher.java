/*
 * Has no assertions: it only prints what a user would see. It gives the download at most 20 s and
 * marks the ad row instead of printing its texts.
 */
package com.bridaro.airquality;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (see README, start.sh): launches the manifest's launcher activity as a phone's
 * launcher would, follows each activity it starts, waits for the download and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when the last built activity records no start. activity is then the screen
        // that stays open; in the shown flow that is ProgramActivity after SplashActivity.
        while (intent != null) {
            System.out.println("started " + intent.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        long end = System.currentTimeMillis() + 20000;
        TextView title = activity.findViewById(R.id.my_toolbar_title);
        // While the title still reads the loading text, it sleeps 10 ms and idles the main looper
        // so the posted download result can update the screen. After 20 s it stops waiting and
        // prints whatever is shown.
        while ("Зареждане...".contentEquals(title.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("toolbar: " + title.getText());
        ListView list = activity.findViewById(R.id.lv_items);
        ListAdapter adapter = list.getAdapter();
        // A failed load leaves the ListView with no adapter, so no rows print and only the toast
        // does.
        for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(position, null, list), row);
            // View type 0 is the ad row.
            System.out.println("row " + position + ": " + (adapter.getItemViewType(position) == 0 ? "[ad banner]" : row));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Collects, depth first, the text of every non-empty TextView under view, with " | " between
     * them. Empty views are skipped so separators do not pile up.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
