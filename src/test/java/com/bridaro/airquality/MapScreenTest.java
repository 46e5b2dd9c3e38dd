/*
 * Each test starts MapActivity with JSON in the "json" extra and waits for its background parse.
 * The marker tests first give the map factories proxies, then call onMapReady and read back the
 * recorded calls. The other tests check the toast, the refresh and the intents the menu and tabs
 * start.
 */
package com.bridaro.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The map renderer is absent here: a recording proxy of the map delegate plays its part. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * One entry per proxied call, in call order: the method name and its argument array. The array
     * is null for calls without arguments.
     */
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Each call is recorded and answered by return type. IObjectWrapper gets a wrapped plain
     * object, another interface gets a further recording proxy, and anything else gets null.
     */
    private Object fake(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(new Object[]{method.getName(), args});
            Class<?> returned = method.getReturnType();
            if (returned == IObjectWrapper.class) {
                return ObjectWrapper.wrap(new Object());
            }
            return returned.isInterface() ? fake(returned) : null;
        });
    }

    /**
     * Hands a fresh recording proxy to every public static void method of factory that takes one
     * interface. MapActivity's later calls to BitmapDescriptorFactory and CameraUpdateFactory then
     * have an object to delegate to.
     */
    private void initialise(Class<?> factory) throws Exception {
        for (Method method : factory.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInterface()) {
                method.invoke(null, fake(method.getParameterTypes()[0]));
            }
        }
    }

    /**
     * Starts MapActivity with json as its extra, then waits for the parse of it.
     */
    private MapActivity start(String json) throws InterruptedException {
        Intent intent = new Intent().putExtra("json", json);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        TestServer.waitForLoad();
        return activity;
    }

    /**
     * Returns, in call order, the argument arrays of every recorded call with the given method
     * name.
     */
    private List<Object[]> called(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add((Object[]) call[1]);
            }
        }
        return found;
    }

    @Test
    public void readyMapGetsAMarkerPerReading() throws Exception {
        initialise(BitmapDescriptorFactory.class);
        initialise(CameraUpdateFactory.class);
        MapActivity activity = start(TestServer.SAMPLE);
        // Calls onMapReady directly with a GoogleMap built on a recording delegate, so every
        // marker, camera and adapter call lands in calls.
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));

        List<Object[]> markers = called("addMarker");
        // One marker per reading: the 6 cities of the sample.
        assertEquals(6, markers.size());
        MarkerOptions first = (MarkerOptions) markers.get(0)[0];
        MarkerOptions last = (MarkerOptions) markers.get(5)[0];
        assertEquals("София", first.getTitle());
        assertEquals(42.6977, first.getPosition().latitude, 1e-9);
        assertNotNull(first.getIcon());
        String[] snippet = first.getSnippet().split("\n");
        // The snippet has one line per component, eight in all, with CO first.
        assertEquals(8, snippet.length);
        assertEquals("Въглероден оксид (CO): 303.75 μg/m3", snippet[0]);
        assertEquals("Велико Търново", last.getTitle());
        // The camera moves once, not once per marker.
        assertEquals(1, called("moveCamera").size());

        // Takes the info window adapter that MapActivity registered, in the form the delegate
        // received it.
        zzh adapter = (zzh) called("setInfoWindowAdapter").get(0)[0];
        // A marker proxy that answers getTitle with the first marker's title and every other call
        // with its snippet.
        zzt marker = (zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[]{zzt.class},
                (proxy, method, args) -> method.getName().equals("getTitle") ? first.getTitle() : first.getSnippet());
        // The first adapter call yields no view. The second yields a LinearLayout whose two
        // TextViews hold the title and the full snippet.
        assertNull(ObjectWrapper.unwrap(adapter.zzh(marker)));
        LinearLayout contents = (LinearLayout) ObjectWrapper.unwrap(adapter.zzi(marker));
        assertEquals("София", ((TextView) contents.getChildAt(0)).getText().toString());
        assertEquals(first.getSnippet(), ((TextView) contents.getChildAt(1)).getText().toString());
    }

    @Test
    public void badJsonShowsToastAndRefreshReparses() throws Exception {
        // A body that is not JSON gives the no-data toast.
        start("oops");
        assertEquals("Няма данни!", ShadowToast.getTextOfLatestToast());

        MapActivity activity = start(TestServer.SAMPLE);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        TestServer.waitForLoad();
        // After a refresh there are still 6 items, so the new parse replaces the list rather than
        // adding to it.
        assertEquals(6, activity.cityItems.size());
        // a second refresh while a parse runs
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        TestServer.waitForLoad();
        // Two quick refreshes, the second while the first parse may still run, also leave 6 items.
        assertEquals(6, activity.cityItems.size());
    }

    @Test
    public void listTabOpensTheListAndFinishes() throws Exception {
        MapActivity activity = start(TestServer.SAMPLE);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_list);
        assertEquals(ProgramActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuShowsLegendPolicyAndConsent() throws Exception {
        MapActivity activity = start(TestServer.SAMPLE);
        shadowOf(activity).clickMenuItem(R.id.item_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.item_policy);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://privacy-policy.example/Documents/privacy.html"), browser.getData());

        shadowOf(activity).clickMenuItem(R.id.item_consent);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
