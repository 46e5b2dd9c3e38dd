/*
 * Checks the widget before and after a list download. Placed with nothing saved, it shows the
 * no-data text; after ProgramActivity loads the sample, it shows the first city, its level label
 * and the update time.
 */
package com.bridaro.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.bridaro.airquality.Widget.AirWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetShowsTheFirstCityAfterADownload() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget runs AirWidget.onUpdate at once, before any JSON is saved.
        int id = widgets.createWidget(AirWidget.class, R.layout.widget_air);
        assertEquals("Няма данни!", text(widgets.getViewFor(id), R.id.widget_name));

        TestServer.serve(200, TestServer.SAMPLE);
        Robolectric.setupActivity(ProgramActivity.class);
        TestServer.waitForLoad();
        // The view is read again: for the city to show, the finished download must both have saved
        // the JSON and redrawn the widget.
        View view = widgets.getViewFor(id);
        assertEquals("София", text(view, R.id.widget_name));
        assertEquals("приемл.", text(view, R.id.widget_level));
        assertTrue(text(view, R.id.widget_time).startsWith("Последно обновяване: "));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
