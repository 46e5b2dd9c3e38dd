/*
 * Shows a map of city air-quality readings parsed from a JSON string that the launching intent
 * carries under "json". onCreate sets up edge-to-edge insets, the toolbar and bottom navigation,
 * then starts DownloadJson. That task parses the string off the UI thread into CityItem objects
 * and swaps them into cityItems on the UI thread. Only after that does it request the map, so
 * onMapReady always draws from a finished list. The options menu can re-run the same parse, reset
 * consent, open the policy page or show an explanation of the index levels.
 */
package com.bridaro.airquality;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.ump.UserMessagingPlatform;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Custom title view inside the toolbar; it shows appName, or a loading text while a parse
     * runs.
     */
    TextView toolbar_title;
    /**
     * The action bar's title captured once in onCreate, so the title can be restored after each
     * parse.
     */
    CharSequence appName;
    /**
     * Raw JSON from the intent; it is set only in onCreate, so a refresh parses the same text
     * again.
     */
    String jsonString = "";
    /**
     * Set in onMapReady; it stays null until the first parse that yields at least one item.
     */
    GoogleMap mMap;
    /**
     * Display names matched by position to entries of the "cities" array, so entry i is named
     * cityNames[i]. The JSON must therefore list no more cities than this array holds, and in the
     * same order.
     */
    String[] cityNames = new String[] {"София", "Благоевград", "Бургас", "Варна", "Велико Търново", "Видин", "Враца", "Габрово", "Добрич", "Кърджали", "Кюстендил", "Ловеч", "Монтана", "Пазарджик", "Перник", "Плевен", "Пловдив", "Разград", "Русе", "Силистра", "Сливен", "Смолян", "Стара Загора", "Търговище", "Хасково", "Шумен", "Ямбол"};
    /**
     * Items behind the markers; it is replaced, not appended to, when a parse finishes.
     */
    List<CityItem> cityItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Edge-to-edge handling runs only on API 35 and up: the navigation bar turns transparent
        // and the layout draws behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // In day mode the navigation bar gets dark icons so they stay visible on a light
            // background.
            if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            // Each insets pass puts the status bar height as top padding on the content frame and
            // the navigation bar height as bottom padding on the bottom bar. Side insets become
            // margins, so nothing sits under a cutout or side navigation bar.
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                RelativeLayout framelayout = findViewById(R.id.content_frame);
                framelayout.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                bottomNavigationView.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                // The cast needs the content frame's parent to be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) framelayout.getLayoutParams();
                layoutParams.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                framelayout.setLayoutParams(layoutParams);

                // Consuming the insets stops child views from applying the same padding a second
                // time.
                return insets.consumeSystemWindowInsets();
            });
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar_title = toolbar.findViewById(R.id.my_toolbar_title);
        // The action bar title is moved into the custom TextView and then cleared, so it is not
        // drawn twice.
        appName = getSupportActionBar().getTitle();
        toolbar_title.setText(appName);
        getSupportActionBar().setTitle(null);

        // Marks this screen's tab as selected before the listener is attached, so setting it does
        // not start navigation.
        bottomNavigationView.setSelectedItemId(R.id.item_map);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Switching to the list tab replaces this activity with ProgramActivity without an
                // animation. Because this activity finishes, Back does not return here.
                if (item.getItemId() == R.id.item_list) {
                    Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                    return true;
                }
                else if (item.getItemId() == R.id.item_map){

                }
                // Returning true for the map tab as well keeps the item shown as selected.
                return true;
            }
        });

        // getExtras() must be non-null, so the launching intent needs at least one extra; a
        // missing "json" key falls back to an empty string.
        jsonString = getIntent().getExtras().getString("json", "");
        Log.d("JSON", jsonString);
        cityItems = new ArrayList<>();

        // The map fragment is not asked for the map here; onPostExecute does that once items
        // exist.
        new DownloadJson().execute();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Called after each parse that yields items, through getMapAsync in onPostExecute.
        mMap = googleMap;
        // A refresh brings the same map back here, so the markers of the last parse go first.
        mMap.clear();

        LatLng cityPos;
        for (int i = 0; i < cityItems.size(); i++) {
            // Latitude and longitude are kept as strings and parsed here, so a non-numeric value
            // throws NumberFormatException.
            cityPos =  new LatLng(Double.parseDouble(cityItems.get(i).getLat()), Double.parseDouble(cityItems.get(i).getLon()));
            // One marker per CityItem. A city whose "list" held several entries gets several
            // markers at the same point. The snippet joins the eight pollutant lines with
            // newlines, and the icon is picked by the AQI level.
            mMap.addMarker(new MarkerOptions()
                            .position(cityPos)
                            .snippet(cityItems.get(i).getCo() + "\n"
                                    + cityItems.get(i).getNo() + "\n"
                                    + cityItems.get(i).getNo2() + "\n"
                                    + cityItems.get(i).getO3() + "\n"
                                    + cityItems.get(i).getSo2() + "\n"
                                    + cityItems.get(i).getPm2_5() + "\n"
                                    + cityItems.get(i).getPm10() + "\n"
                                    + cityItems.get(i).getNh3())
                            .title(cityItems.get(i).getName())
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    generateIcon(cityItems.get(i).getAqi()))
                            )
            );
        }

        // The camera always opens on this fixed point at zoom 6, whatever markers were added.
        LatLng cameraCenter = new LatLng(42.43278, 25.64194);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, 6));

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default info window frame and fills it from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                // A vertical layout with a bold, centred title and a gray multi-line snippet. A
                // plain TextView keeps the snippet's newlines, so each pollutant gets its own
                // line.
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

    }

    /**
     * Parses jsonString off the UI thread into the list that becomes cityItems. The title shows a
     * loading text between onPreExecute and onPostExecute.
     */
    private class DownloadJson extends AsyncTask<Void, Void, Void> {
        // Filled on the background thread only, and handed to cityItems on the UI thread.
        private final List<CityItem> parsed = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown until onPostExecute restores appName.
            toolbar_title.setText("Зареждане...");
            // Clears on the UI thread. doInBackground adds to its own list, which replaces this
            // one when done, so a refresh does not append to old items.
            cityItems.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A malformed string or a missing key throws JSONException, which ends the loops
                // at once. Items added before that point stay in parsed, so a partial list can
                // still reach the map.
                JSONObject jsonObj = new JSONObject(jsonString);
                // Getting JSON Array node
                JSONArray cityArray = jsonObj.getJSONArray("cities");
                for (int i = 0; i < cityArray.length(); i++) {
                    JSONObject cityObject = cityArray.getJSONObject(i);

                    JSONObject coord = cityObject.getJSONObject("coord");
                    String lat = coord.getString("lat");
                    String lon = coord.getString("lon");

                    // Every entry of "list" becomes its own CityItem. Each one reuses the same
                    // city name and coordinates taken from index i.
                    JSONArray list = cityObject.getJSONArray("list");
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject listItem = list.getJSONObject(j);
                        String aqi = listItem.getJSONObject("main").getString("aqi");

                        JSONObject components = listItem.getJSONObject("components");

                        // Each reading is stored as a finished display line: a label, the raw
                        // value and the unit. The values are never used as numbers after this.
                        String co = "Въглероден оксид (CO): " + components.getString("co") + " μg/m3";
                        String no = "Азотен оксид (NO): " + components.getString("no") + " μg/m3";
                        String no2 = "Азотен диоксид (NO₂): " + components.getString("no2") + " μg/m3";
                        String o3 = "Приземен озон (O₃): " + components.getString("o3") + " μg/m3";
                        String so2 = "Серен диоксид (SO₂): " + components.getString("so2") + " μg/m3";
                        String pm2_5 = "Фини прахови частици 2,5 (PM₂ ₅): " + components.getString("pm2_5") + " μg/m3";
                        String pm10 = "Фини прахови частици 10 (PM₁₀): " + components.getString("pm10") + " μg/m3";
                        String nh3 = "Амоняк (NH₃): " + components.getString("nh3") + " μg/m3";

                        // "dt" is read as whole seconds and turned into milliseconds, e.g.
                        // "1700000000" becomes 1700000000000 before formatting.
                        String dt = "Последно обновяване: " + getTimeString(Long.parseLong(listItem.getString("dt")) * 1000);

                        parsed.add(new CityItem(cityNames[i], aqi, co, no, no2, o3, so2, pm2_5, pm10, nh3, dt, lat, lon));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            toolbar_title.setText(appName);
            // The assignment runs on the UI thread, so onMapReady never sees a list that is still
            // being filled.
            cityItems = parsed;
            // An empty result, from an empty array or a failure on the first entry, shows a short
            // toast instead of touching the map.
            if (cityItems.size() > 0) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(MapActivity.this);
            }
            else
                Toast.makeText(MapActivity.this, "Няма данни!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats an epoch-millisecond value with the device's default locale, time zone and date-time
     * style.
     */
    private String getTimeString(long millis) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return dateFormat.format(calendar.getTime());
    }

    private Bitmap generateIcon(String level) {
        // Looks up a drawable by a name built from the level, e.g. level "3" gives
        // "ic_level3_number". Then it scales the image to 60×60 pixels without filtering.
        Bitmap src = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier("ic_level" + level + "_number", "drawable", getPackageName()));
        src = Bitmap.createScaledBitmap(src, 60, 60, false);
        return src;
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtmlCompat(String html) {
        // API 24 and up must pass a mode, and FROM_HTML_MODE_LEGACY keeps the line breaks of the
        // one-argument form used below that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Map and search are hidden because this screen is the map and has nothing to search.
        menu.findItem(R.id.item_map).setVisible(false);
        menu.findItem(R.id.item_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_policy) {
            // Hands the policy page to whatever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/Documents/privacy.html")));
            return true;
        }
        else if (item.getItemId() == R.id.item_consent) {
            // Clears stored consent state, then goes back to SplashActivity and finishes this
            // screen.
            UserMessagingPlatform.getConsentInformation(this).reset();
            startActivity(new Intent(getApplicationContext(), SplashActivity.class));
            finish();
            return true;
        }

        else if (item.getItemId() == R.id.item_refresh) {
            // A new task parses jsonString again; when it ends, its own list replaces this one and
            // onMapReady clears and redraws the markers.
            cityItems = new ArrayList<>();
            new DownloadJson().execute();
            return true;
        }

        else if (item.getItemId() == R.id.item_map) {
            // Consumed with no action; the item is hidden on this screen in any case.
            return true;
        }

        else if (item.getItemId() == R.id.item_info) {
            // Builds an HTML explanation of index levels 1 to 5, each with concentration ranges
            // for NO₂, PM₁₀, O₃ and PM₂.₅, and converts it with fromHtmlCompat.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setMessage(fromHtmlCompat("<b>Нива на индекса за качество на въздуха:</b>" +
                    "<br><br><b>1: добро</b> - Качеството на въздуха се счита за задоволително и замърсяването на въздуха представлява малък или никакъв риск." +
                    "<br><br><b>NO₂</b> (<b>0</b> μg/m3 - <b>50</b> μg/m3)" +
                    "<br><b>PM₁₀</b> (<b>0</b> μg/m3 - <b>25</b> μg/m3)" +
                    "<br><b>O₃</b> (<b>0</b> μg/m3 - <b>60</b> μg/m3)" +
                    "<br><b>PM₂</b> ₅ (<b>0</b> μg/m3 - <b>15</b> μg/m3)" +
                    "<br><br><b>2: приемливо</b> - Качеството на въздуха е приемливо; въпреки това за някои замърсители може да има умерена опасност за здравето на много малък брой хора, които са необичайно чувствителни към замърсяването на въздуха." +
                    "<br><br><b>NO₂</b> (<b>50</b> μg/m3 - <b>100</b> μg/m3)" +
                    "<br><b>PM₁₀</b> (<b>25</b> μg/m3 - <b>50</b> μg/m3)" +
                    "<br><b>O₃</b> (<b>60</b> μg/m3 - <b>120</b> μg/m3)" +
                    "<br><b>PM₂</b> ₅ (<b>15</b> μg/m3 - <b>30</b> μg/m3)" +
                    "<br><br><b>3: средно</b> - Членовете на чувствителните групи могат да имат здравни ефекти. Обществеността не е вероятно да бъде засегната." +
                    "<br><br><b>NO₂</b> (<b>100</b> μg/m3 - <b>200</b> μg/m3)" +
                    "<br><b>PM₁₀</b> (<b>50</b> μg/m3 - <b>90</b> μg/m3)" +
                    "<br><b>O₃</b> (<b>120</b> μg/m3 - <b>180</b> μg/m3)" +
                    "<br><b>PM₂</b> ₅ (<b>30</b> μg/m3 - <b>55</b> μg/m3)" +
                    "<br><br><b>4: лошо</b> - Всеки може да започне да изпитва здравни ефекти; членовете на чувствителните групи могат да имат по-сериозни последици за здравето." +
                    "<br><br><b>NO₂</b> (<b>200</b> μg/m3 - <b>400</b> μg/m3)" +
                    "<br><b>PM₁₀</b> (<b>90</b> μg/m3 - <b>180</b> μg/m3)" +
                    "<br><b>O₃</b> (<b>180</b> μg/m3 - <b>240</b> μg/m3)" +
                    "<br><b>PM₂</b> ₅ (<b>55</b> μg/m3 - <b>110</b> μg/m3)" +
                    "<br><br><b>5: опасно</b> - Здравни предупреждения за аварийни условия. Цялото население е по-вероятно да бъде засегнато." +
                    "<br><br><b>NO₂</b> (> <b>400</b> μg/m3)" +
                    "<br><b>PM₁₀</b> (> <b>180</b> μg/m3)" +
                    "<br><b>O₃</b> (> <b>240</b> μg/m3)" +
                    "<br><b>PM₂</b> ₅ (> <b>110</b> μg/m3)"));
            dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dialog.create();
            // The dialog closes with OK, Back or a tap outside it.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            return true;
        }
        // Unhandled items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
