/*
 * The first reading of the first city supplies the AQI, which picks both the icon (drawable
 * "ic_level" plus the AQI) and the label. Its dt gives the update time. Any missing key, bad value
 * or out-of-range AQI falls back to the no-data text. Each widget id gets its own RemoteViews.
 */
package com.bridaro.airquality.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.bridaro.airquality.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Home-screen widget: the first city of the data that ProgramActivity stored in prefs "PREFS"
 * under "json", with its level icon and label and its update time.
 */
public class AirWidget extends AppWidgetProvider {

    /**
     * Labels for AQI 1 to 5, read at index aqi - 1. An AQI of 0 or 6 throws
     * ArrayIndexOutOfBoundsException, which the RuntimeException catch turns into the no-data
     * text.
     */
    private static final String[] levels = {"добро", "приемл.", "средно", "лошо", "опасно"};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With nothing saved yet, the empty default fails to parse, so a freshly placed widget
        // shows the no-data text.
        String json = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("json", "");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_air);
            try {
                // The first entry of "cities" is the first of ProgramActivity's cityNames.
                JSONObject reading = new JSONObject(json).getJSONArray("cities").getJSONObject(0)
                        .getJSONArray("list").getJSONObject(0);
                int aqi = reading.getJSONObject("main").getInt("aqi");
                views.setTextViewText(R.id.widget_name, "София");
                views.setImageViewResource(R.id.widget_icon, context.getResources()
                        .getIdentifier("ic_level" + aqi, "drawable", context.getPackageName()));
                views.setTextViewText(R.id.widget_level, levels[aqi - 1]);
                // dt counts seconds while Date wants milliseconds, so a dt of 60 becomes 60000.
                views.setTextViewText(R.id.widget_time, "Последно обновяване: "
                        + DateFormat.getDateTimeInstance().format(new Date(reading.getLong("dt") * 1000)));
            } catch (JSONException | RuntimeException e) {
                views.setTextViewText(R.id.widget_name, "Няма данни!");
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
