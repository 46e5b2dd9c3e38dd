/*
 * Shows air-quality readings for a fixed set of cities as a searchable, pull-to-refresh list.
 * DownloadJson fetches a JSON document off the main thread and turns each reading into a CityItem
 * whose pollutant fields are HTML-formatted strings. Back on the main thread it binds the list,
 * saves the raw JSON to shared preferences and broadcasts a widget update. The raw text lives in
 * jsonString, which is passed as an extra to MapActivity when the map tab or menu item is chosen.
 * The search box rebuilds the adapter from cityItems on each change, and tapping a row or the info
 * item opens a dialog explaining the index levels.
 */
package com.bridaro.airquality;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.UserMessagingPlatform;
import com.bridaro.airquality.Widget.AirWidget;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramActivity extends AppCompatActivity {
    ListView lv_items;
    /**
     * Current rows; after a non-empty download this also holds one trailing blank item. It is
     * replaced by onPreExecute and onPostExecute and read by the search filter.
     */
    List<CityItem> cityItems;
    CitiesAdapter citiesAdapter;
    TextView toolbar_title;
    CharSequence appName;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Raw response of the last download, empty until one has run; it is stored in preferences and
     * passed to MapActivity.
     */
    String jsonString = "";
    int bottomPadding;
    /**
     * Names are matched by position: the n-th object of the JSON cities array is labelled
     * cityNames[n], so this order must follow the order of the data.
     */
    String[] cityNames = {"София", "Благоевград", "Бургас", "Варна", "Велико Търново", "Видин", "Враца", "Габрово", "Добрич", "Кърджали", "Кюстендил", "Ловеч", "Монтана", "Пазарджик", "Перник", "Плевен", "Пловдив", "Разград", "Русе", "Силистра", "Сливен", "Смолян", "Стара Загора", "Търговище", "Хасково", "Шумен", "Ямбол"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // Edge-to-edge layout and inset handling run only on API 35 and up; earlier versions keep
        // the default system bar layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // Dark navigation bar icons are requested only in day mode, by OR-ing the light flag
            // into the flags just set so the layout flags stay on.
            if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            // The content is padded down by the status bar height and the bottom navigation up by
            // the navigation bar height, and side insets become margins; the insets are then
            // returned consumed.
            this.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    RelativeLayout contentFrame = findViewById(R.id.content_frame);
                    contentFrame.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    navigation.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                    // The cast requires content_frame to sit directly inside a FrameLayout; any
                    // other parent type would throw ClassCastException here.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
                    layoutParams.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                    contentFrame.setLayoutParams(layoutParams);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        toolbar_title = myToolbar.findViewById(R.id.my_toolbar_title);
        // The action bar title is kept in appName and shown in the custom toolbar text view; the
        // built-in title is then cleared so it is not drawn twice. onPostExecute restores appName
        // after the loading text.
        this.appName = getSupportActionBar().getTitle();
        toolbar_title.setText(appName);
        getSupportActionBar().setTitle(null);
        // The list tab is selected before the listener is attached, so this call does not run the
        // listener.
        navigation.setSelectedItemId(R.id.item_list);
        navigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Choosing the list tab does nothing, as this activity already is the list.
                if (item.getItemId() == R.id.item_list) {
                    return true;
                }
                else if (item.getItemId() == R.id.item_map) {
                    // Without Play services the map tab is refused; returning false keeps the list
                    // tab selected.
                    if (!playServicesAvailable()) {
                        Toast.makeText(ProgramActivity.this, R.string.toast_no_services, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // The map gets whatever JSON has been downloaded so far, empty if none has
                    // run. No transition animation is used and this activity finishes, so
                    // switching tabs replaces the screen instead of stacking it.
                    Intent i = new Intent(getApplicationContext(),MapActivity.class);
                    i.putExtra("json",jsonString);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                }
                return true;
            }
        });
        lv_items =  findViewById(R.id.lv_items);
        bottomPadding = lv_items.getPaddingBottom();
        cityItems = new ArrayList<>();
        swipeRefreshLayout =  findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a fresh download; the spinner is stopped again in onPostExecute.
                new DownloadJson().execute();
            }
        });
        // The first load runs here, so each creation of the activity downloads again.
        new DownloadJson().execute();
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Every row, whatever its position, opens the same index explanation dialog.
                showInfoDialog();
            }
        });
    }

    /**
     * Formats an epoch value in milliseconds with the default locale's date-time style and time
     * zone. The caller multiplies the JSON's seconds by 1000 first, e.g. dt 60 becomes 60000 ms.
     */
    private String getTimeString(long millis) {
        DateFormat format = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return format.format(cal.getTime());
    }

    /**
     * The flags overload of Html.fromHtml exists from API 24; below that the one-argument form is
     * used.
     */
    private Spanned fromHtmlCompat(String info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(info);
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status is treated as missing.
     */
    private boolean playServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Downloads and parses the readings. onPreExecute and onPostExecute run on the main thread and
     * touch the views, while doInBackground touches none. An AsyncTask instance runs only once, so
     * every refresh creates a new one.
     */
    private class DownloadJson extends AsyncTask<Void, Void, Void> {
        // Filled on the background thread only, and handed to cityItems on the main thread.
        private final List<CityItem> downloaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Loading text replaces the title until onPostExecute restores appName.
            toolbar_title.setText("Зареждане...");
            swipeRefreshLayout.setRefreshing(true);
            // Starts a new list on the main thread, so a refresh never appends to old data, while
            // the shown adapter keeps the old list until the new one is set.
            cityItems = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The raw text is stored in the activity field before parsing, so it stays set even
            // when parsing fails.
            jsonString = NetworkUtils.getJsonString(Variables.DATA_URL);
            // A missing key or malformed value throws JSONException, which ends parsing. Items
            // already added to downloaded are kept, so a partly bad document yields a partial
            // list.
            try {
                // Expected shape: a cities array whose objects hold coord.lat, coord.lon and a
                // list of readings, each with main.aqi, a components object and dt in seconds.
                JSONObject obj = new JSONObject(jsonString);
                JSONArray cityArray = obj.getJSONArray("cities");
                for(int cityIndex=0;cityIndex<cityArray.length();cityIndex++) {
                    JSONObject cityObject = cityArray.getJSONObject(cityIndex);
                    JSONObject coord = cityObject.getJSONObject("coord");
                    String coordLat = coord.getString("lat");
                    String coordLon = coord.getString("lon");
                    JSONArray list = cityObject.getJSONArray("list");
                    // Each reading in a city's list becomes its own CityItem with the same name
                    // and coordinates, so a city with two readings shows as two rows.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject listItem = list.getJSONObject(i);
                        JSONObject main = listItem.getJSONObject("main");
                        String aqi = main.getString("aqi");
                        JSONObject components = listItem.getJSONObject("components");
                        // Each value gets a label and bold tags so the adapter can render it as
                        // HTML.
                        String co = "Въглероден оксид (CO): <b>" + components.getString("co") + "</b> μg/m3";
                        String no = "Азотен оксид (NO): <b>" + components.getString("no") + "</b> μg/m3";
                        String no2 = "Азотен диоксид (NO₂): <b>" + components.getString("no2") + "</b> μg/m3";
                        String o3 = "Приземен озон (O₃): <b>" + components.getString("o3") + "</b> μg/m3";
                        String so2 = "Серен диоксид (SO₂): <b>" + components.getString("so2") + "</b> μg/m3";
                        String pm2_5 = "Фини прахови частици 2,5 (PM₂ ₅): <b>" + components.getString("pm2_5") + "</b> μg/m3";
                        String pm10 = "Фини прахови частици 10 (PM₁₀): <b>" + components.getString("pm10") + "</b> μg/m3";
                        String nh3 = "Амоняк (NH₃): <b>" + components.getString("nh3") + "</b> μg/m3";
                        String updated = "Последно обновяване: <b>" + getTimeString(Long.parseLong(listItem.getString("dt")) * 1000);
                        CityItem city = new CityItem(cityNames[cityIndex], aqi, co, no, no2, o3, so2, pm2_5, pm10, nh3, updated, coordLat, coordLon);
                        downloaded.add(city);
                    }
                }
            } catch (JSONException e) {e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            toolbar_title.setText(appName);
            swipeRefreshLayout.setRefreshing(false);
            // The downloaded list replaces the empty one started in onPreExecute.
            cityItems = downloaded;
            // On an empty result the current adapter, still holding the previous list, stays on
            // screen; only a toast is shown, and neither preferences nor the widget are touched.
            if (cityItems.size() > 0) {
                // A blank item is appended at the end; its empty name is what the search filter
                // checks for to keep it.
                cityItems.add(new CityItem("", "", "", "", "", "", "", "", "", "", "","",""));
                citiesAdapter = new CitiesAdapter(ProgramActivity.this, R.layout.item_city, cityItems);
                lv_items.setAdapter(citiesAdapter);
                // The raw JSON is saved under the key json in the PREFS file before the widget
                // broadcast is sent.
                SharedPreferences sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("json", jsonString);
                editor.apply();
                // The broadcast names AirWidget explicitly and carries every widget ID currently
                // placed, so each instance is asked to update.
                Intent intent = new Intent(getApplicationContext(), AirWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
                int[] ids = mgr.getAppWidgetIds(new ComponentName(getApplicationContext(), AirWidget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            } else {
                Toast.makeText(ProgramActivity.this, "Няма данни!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu,menu);
        // The map item is hidden in this menu, so the bottom navigation is the visible way to
        // reach the map.
        MenuItem mapItem = menu.findItem(R.id.item_map);
        mapItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        // The search item must have a SearchView as its action view in the menu resource, or this
        // cast fails.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on each text change; returning false leaves submit
                // handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching is a case-insensitive substring test over cityItems; an empty query
                // matches every name and restores the full list.
                List<CityItem> newList = new ArrayList<>();
                for (CityItem cityItem : cityItems) {
                    String name = cityItem.getName().toLowerCase();
                    String query = newText.toLowerCase();
                    // The blank last item is kept once the results reach the ad row at position
                    // 3, as the adapter shows one item fewer than it holds from there on.
                    if (name.contains(query) || (name.isEmpty() && newList.size() > 3)) {
                        newList.add(cityItem);
                    }
                }
                // A new adapter is built on each change instead of filtering the old one, and
                // citiesAdapter then refers to the filtered list.
                citiesAdapter = new CitiesAdapter(ProgramActivity.this, R.layout.item_city, newList);
                lv_items.setAdapter(citiesAdapter);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.item_policy) {
            // Opens the privacy policy page in a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/Documents/privacy.html"));
            startActivity(browserIntent);
            return true;
        } else if (menuItem.getItemId() == R.id.item_consent) {
            // Consent information is reset and SplashActivity is started in place of this
            // activity.
            UserMessagingPlatform.getConsentInformation(this).reset();
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else if (menuItem.getItemId() == R.id.item_refresh) {
            // Runs the same download as a pull to refresh.
            new DownloadJson().execute();
            return true;
        }else if (menuItem.getItemId() == R.id.item_map) {
            // From the menu the map needs both a network connection and Play services. Without
            // Play services nothing happens; without a network a toast is shown and this activity
            // finishes.
            if (ConnectionDetector.isNetworkAvailable(getApplicationContext())) {
                if (playServicesAvailable()) {
                    Intent i = new Intent(getApplicationContext(),MapActivity.class);
                    i.putExtra("json",jsonString);
                    startActivity(i);
                }
            } else {
                Toast.makeText(this, "Няма интернет връзка!", Toast.LENGTH_SHORT).show();
                finish();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.item_info) {
            showInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds a dialog with fixed HTML text describing the five index levels and their pollutant
     * ranges. It can be closed with OK, the back button or a tap outside.
     */
    private void showInfoDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProgramActivity.this);
        alertDialog.setCancelable(true);
        alertDialog.setMessage(fromHtmlCompat("<b>Нива на индекса за качество на въздуха:</b><br><br><b>1: добро</b> - Качеството на въздуха се счита за задоволително и замърсяването на въздуха представлява малък или никакъв риск.<br><br><b>NO₂</b> (<b>0</b> μg/m3 - <b>50</b> μg/m3)<br><b>PM₁₀</b> (<b>0</b> μg/m3 - <b>25</b> μg/m3)<br><b>O₃</b> (<b>0</b> μg/m3 - <b>60</b> μg/m3)<br><b>PM₂</b> ₅ (<b>0</b> μg/m3 - <b>15</b> μg/m3)<br><br><b>2: приемливо</b> - Качеството на въздуха е приемливо; въпреки това за някои замърсители може да има умерена опасност за здравето на много малък брой хора, които са необичайно чувствителни към замърсяването на въздуха.<br><br><b>NO₂</b> (<b>50</b> μg/m3 - <b>100</b> μg/m3)<br><b>PM₁₀</b> (<b>25</b> μg/m3 - <b>50</b> μg/m3)<br><b>O₃</b> (<b>60</b> μg/m3 - <b>120</b> μg/m3)<br><b>PM₂</b> ₅ (<b>15</b> μg/m3 - <b>30</b> μg/m3)<br><br><b>3: средно</b> - Членовете на чувствителните групи могат да имат здравни ефекти. Обществеността не е вероятно да бъде засегната.<br><br><b>NO₂</b> (<b>100</b> μg/m3 - <b>200</b> μg/m3)<br><b>PM₁₀</b> (<b>50</b> μg/m3 - <b>90</b> μg/m3)<br><b>O₃</b> (<b>120</b> μg/m3 - <b>180</b> μg/m3)<br><b>PM₂</b> ₅ (<b>30</b> μg/m3 - <b>55</b> μg/m3)<br><br><b>4: лошо</b> - Всеки може да започне да изпитва здравни ефекти; членовете на чувствителните групи могат да имат по-сериозни последици за здравето.<br><br><b>NO₂</b> (<b>200</b> μg/m3 - <b>400</b> μg/m3)<br><b>PM₁₀</b> (<b>90</b> μg/m3 - <b>180</b> μg/m3)<br><b>O₃</b> (<b>180</b> μg/m3 - <b>240</b> μg/m3)<br><b>PM₂</b> ₅ (<b>55</b> μg/m3 - <b>110</b> μg/m3)<br><br><b>5: опасно</b> - Здравни предупреждения за аварийни условия. Цялото население е по-вероятно да бъде засегнато.<br><br><b>NO₂</b> (> <b>400</b> μg/m3)<br><b>PM₁₀</b> (> <b>180</b> μg/m3)<br><b>O₃</b> (> <b>240</b> μg/m3)<br><b>PM₂</b> ₅ (> <b>110</b> μg/m3)"));
        alertDialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
