/*
 * Robolectric tests of launch and the list screen. Before each test TestServer serves the sample,
 * or a broken answer, and every action that loads is followed by TestServer.waitForLoad so the
 * list is settled before the asserts. The tests then check rows, toast, saved JSON, search, menu
 * items, the map tab and the ad row.
 */
package com.bridaro.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @Implements(GoogleApiAvailability.class)
    public static class ServicesAvailable {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Runs before every test to put back status 200, the sample body and a zero request count,
     * since tests such as noDataShowsToast change the answer.
     */
    @Before
    public void serveSample() {
        TestServer.serve(200, TestServer.SAMPLE);
    }

    /**
     * Creates, starts and resumes ProgramActivity, then blocks until its download and parse finish
     * and their results have reached the main looper.
     */
    private ProgramActivity loaded() throws InterruptedException {
        ProgramActivity activity = Robolectric.setupActivity(ProgramActivity.class);
        TestServer.waitForLoad();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the flag that the consent code under com.google.android.ump keeps in prefs "ump"; true
     * means consent was given.
     */
    private static boolean consentStored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ump", Context.MODE_PRIVATE)
                .getBoolean("consent_obtained", false);
    }

    @Test
    public void launcherAsksConsentThenOpensTheList() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs onCreate through onResume, and the consent callbacks complete inside it. So
        // the start of ProgramActivity is already recorded when the asserts below run.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(consentStored());
        assertEquals(ProgramActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void downloadFillsTheListAndStoresTheJson() throws Exception {
        ProgramActivity activity = loaded();
        assertEquals("Качество на въздуха", text(activity.findViewById(R.id.my_toolbar), R.id.my_toolbar_title));
        ListView list = activity.findViewById(R.id.lv_items);
        // 6 readings and the blank row that makes room for the ad
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("София", text(first, R.id.tv_name));
        assertEquals("2", text(first, R.id.tv_aqi));
        assertEquals("приемл.", text(first, R.id.tv_index));
        assertEquals("Въглероден оксид (CO): 303.75 μg/m3", text(first, R.id.tv_co));
        assertEquals("Амоняк (NH₃): 1.8 μg/m3", text(first, R.id.tv_nh3));
        assertTrue(text(first, R.id.tv_dt).startsWith("Последно обновяване: "));
        // Position 3 holds the ad row, so the fourth city moves to position 4.
        assertNotNull(list.getAdapter().getView(3, null, list).findViewById(R.id.card_ads));
        assertEquals("Варна", text(list.getAdapter().getView(4, null, list), R.id.tv_name));
        // The body is saved unchanged under "json" in prefs "PREFS", where AirWidget reads it.
        assertEquals(TestServer.SAMPLE, activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("json", null));
    }

    @Test
    public void noDataShowsToast() throws Exception {
        // Three answers that all end as no data: status 500, JSON cut off after its first key, and
        // an empty body.
        for (String[] answer : new String[][]{{"500", "down"}, {"200", "{\"cities\":"}, {"200", ""}}) {
            TestServer.serve(Integer.parseInt(answer[0]), answer[1]);
            ProgramActivity activity = loaded();
            assertEquals("Няма данни!", ShadowToast.getTextOfLatestToast());
            assertNull(((ListView) activity.findViewById(R.id.lv_items)).getAdapter());
            // Clearing the toast keeps the next answer's assert from passing on the previous
            // toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void refreshLoadsAgainWithoutAppending() throws Exception {
        ProgramActivity activity = loaded();
        ListView list = activity.findViewById(R.id.lv_items);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        TestServer.waitForLoad();
        // One load on start plus one refresh, counted from the zero set by serve in serveSample.
        assertEquals(2, TestServer.requests);
        // Still 6 readings and the ad row, so a refresh replaces the list instead of adding 6
        // more.
        assertEquals(7, list.getAdapter().getCount());
        // scrolling, and a second refresh, while a download runs
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        list.scrollListBy(2000);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        TestServer.waitForLoad();
        // Overlapping refreshes with a scroll in between still give 7, so the list neither doubles
        // nor loses its rows.
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        ProgramActivity activity = loaded();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();
        ListView list = activity.findViewById(R.id.lv_items);
        search.setQuery("вЕЛИКО", false);
        // Two rows remain for the mixed-case query, and the match checked below is among them, so
        // the filter ignores case.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Велико Търново", text(list.getAdapter().getView(1, null, list), R.id.tv_name));
        search.setQuery("", false);
        // An empty query brings back all 6 readings and the ad row.
        assertEquals(7, list.getAdapter().getCount());
        // four results reach the ad row, and the last one still shows after it
        search.setQuery("О", false);
        // Four matches give 5 rows: three results, the ad row at position 3, then the fourth
        // result at position 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Велико Търново", text(list.getAdapter().getView(4, null, list), R.id.tv_name));
    }

    @Test
    public void tappingARowShowsTheLegend() throws Exception {
        ProgramActivity activity = loaded();
        ListView list = activity.findViewById(R.id.lv_items);
        // A tap on a reading opens a dialog whose android.R.id.message text begins with the
        // heading of the AQI levels.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Нива на индекса за качество на въздуха:"));
    }

    @Test
    public void policyOpensTheBrowser() throws Exception {
        ProgramActivity activity = loaded();
        shadowOf(activity).clickMenuItem(R.id.item_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://developer.example/Documents/privacy.html"), intent.getData());
    }

    @Test
    public void consentAgainResetsAndRestarts() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        ProgramActivity activity = loaded();
        // Drains the ProgramActivity start recorded by the splash, so the next intent read is the
        // one the consent item sends.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.item_consent);
        // The consent item clears the stored flag, starts the splash again and finishes the list.
        assertFalse(consentStored());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapTabWithoutPlayServicesShowsToast() throws Exception {
        ProgramActivity activity = loaded();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_map);
        assertEquals(activity.getString(R.string.toast_no_services), ShadowToast.getTextOfLatestToast());
        // Without services the tab shows only a toast: no activity starts and the list stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = ServicesAvailable.class)
    public void mapTabOpensTheMapWithTheJson() throws Exception {
        ProgramActivity activity = loaded();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_map);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // The map receives the very body the list downloaded, as the "json" extra.
        assertEquals(TestServer.SAMPLE, intent.getStringExtra("json"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adRowRequestsABannerAndShowsItWhenLoaded() throws Exception {
        ProgramActivity activity = loaded();
        ListView list = activity.findViewById(R.id.lv_items);
        View row = list.getAdapter().getView(3, null, list);
        CardView card = row.findViewById(R.id.card_ads);
        AdView adView = row.findViewById(R.id.adView);
        // TestServer sends the ads SDK's connections to a closed port, so no banner loads, and
        // after the looper runs the card is still GONE.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, card.getVisibility());
        // Calling the row's AdListener as a loaded banner would makes the card visible.
        adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void adapterShiftsItemsPastTheAdAndPicksLevels() {
        // Rows are inflated from the application context, which gets AppTheme first so the
        // layout's theme attributes resolve.
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        List<CityItem> items = new ArrayList<>();
        // AQI 1 to 5 plus an empty string. The empty one gets the level-1 label and icon, as the
        // expected arrays show.
        for (String aqi : new String[]{"1", "2", "3", "4", "5", ""}) {
            items.add(new CityItem("c" + aqi, aqi, "", "", "", "", "", "", "", "", "", "", ""));
        }
        CitiesAdapter adapter = new CitiesAdapter(context, R.layout.item_city, items);
        String[] labels = {"добро", "приемл.", "средно", "лошо", "опасно", "добро"};
        int[] icons = {R.drawable.ic_level1, R.drawable.ic_level2, R.drawable.ic_level3, R.drawable.ic_level4,
                R.drawable.ic_level5, R.drawable.ic_level1};
        for (int position = 0; position < 7; position++) {
            if (position == 3) {
                assertEquals(0, adapter.getItemViewType(position));
                continue;
            }
            // Skips the ad: position 4 shows item 3, and position 6 shows item 5.
            int item = position > 3 ? position - 1 : position;
            View row = adapter.getView(position, null, null);
            assertEquals(items.get(item).getName(), text(row, R.id.tv_name));
            assertEquals(labels[item], text(row, R.id.tv_index));
            assertEquals(icons[item],
                    shadowOf(((ImageView) row.findViewById(R.id.iv_aqi)).getDrawable()).getCreatedFromResId());
        }
    }
}
