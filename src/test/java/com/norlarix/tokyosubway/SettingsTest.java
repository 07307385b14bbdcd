/*
 * Checks settings reached from Main's menu: finding the nearest station, switching vibration off
 * and showing Japanese names. The nearest-station test walks from a missing permission, to no
 * known location, to a known one and the station Main then selects. The vibration test recreates
 * Global with TestSupport.freshGlobal and starts a new Main, so the switched-off setting must come
 * back from Main's startup rather than stay in memory.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
	}

	@Test
	public void nearestStationAsksForTheLocationThenSelectsTheClosestStationAsFrom() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Spinner from = main.findViewById(R.id.spinnerFrom);
		shadowOf(main).clickMenuItem(Main.MENU_NEAREST);
		// Without the permission the menu item only asks for ACCESS_FINE_LOCATION and changes
		// nothing else.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(main).clickMenuItem(Main.MENU_NEAREST);
		assertEquals(main.getString(R.string.noLocation), ShadowToast.getTextOfLatestToast());
		// With the permission but no last known location, Main shows the noLocation toast and
		// leaves From at its initial item.
		assertEquals("select", from.getSelectedItem());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.7135);
		here.setLongitude(139.7770);
		here.setTime(1000);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Once GPS is enabled with a last known fix, the same menu item sets From to the station
		// the app finds closest, expected here to be Ueno.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(main).clickMenuItem(Main.MENU_NEAREST);
		assertEquals("Ueno", from.getSelectedItem());
	}

	@Test
	public void vibrationSwitchedOffStaysOffAtTheNextStartAndTheMapButtonKeepsStill() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		MainTest.openDetails(main, "Tokyo").findViewById(R.id.mapButton).performClick();
		assertTrue(shadowOf(vibrator).isVibrating());
		// Clearing the shadow's state makes the later isVibrating check depend only on the second
		// press.
		shadowOf(vibrator).reset();

		shadowOf(main).clickMenuItem(Main.MENU_VIBRATION);
		// Global is reset to its class's initial values before a new Main starts, just as in a new
		// process.
		TestSupport.freshGlobal();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Since freshGlobal reset the field, "OFF" here shows Main restored the choice when it
		// started.
		assertEquals("OFF", Global.toggleVibration);
		MainTest.openDetails(main, "Tokyo").findViewById(R.id.mapButton).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void japaneseNamesListTheStationsAndTheirLinesInJapanese() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(Main.MENU_JAPANESE);
		List<String> names = MainTest.values(MainTest.rows(main.findViewById(R.id.listStations)), "name");
		assertTrue(names.contains("有楽町"));
		assertFalse(names.contains("Yurakucho"));
		// Global.stations is switched to Japanese names as well as the list on screen.
		assertTrue(Global.stations.contains("東京"));

		List<HashMap<String, String>> lines = MainTest.rows(MainTest.openDetails(main, "有楽町").findViewById(R.id.listStationDetails));
		assertEquals("日比谷線", lines.get(1).get("1"));
		// The second details row gives the line name in column "1" and the code with its via
		// station in column "2", both in Japanese.
		assertEquals("H-08 via 日比谷", lines.get(1).get("2"));
	}
}
