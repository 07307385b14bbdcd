/*
 * Exercises Main and the StationDetails it opens under Robolectric with the bundled database:
 * installation and the sorted list of live stations, name filtering, the lines shown for a
 * station, the map button with and without a network, and the single-line view from the options
 * menu. Its static helpers read a list's rows back from its adapter as maps, and FilterLinesTest
 * uses them too.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
	}

	@SuppressWarnings("unchecked")
	static List<HashMap<String, String>> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((HashMap<String, String>) adapter.getItem(i));
		}
		return rows;
	}

	static List<String> values(List<HashMap<String, String>> rows, String key) {
		List<String> values = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			values.add(row.get(key));
		}
		return values;
	}

	static int indexOfName(ListView list, String name) {
		return values(rows(list), "name").indexOf(name);
	}

	/** Taps the row of the named station on Main and starts the StationDetails that it asks for. */
	static StationDetails openDetails(Main main, String name) {
		ListView list = main.findViewById(R.id.listStations);
		// Passes no view, because Main's listener reads the row from the adapter by position.
		list.performItemClick(null, indexOfName(list, name), 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(StationDetails.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(StationDetails.class, started).setup().get();
	}

	@Test
	public void firstStartInstallsTheDatabaseAndListsTheLiveStationsByName() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(main.getDatabasePath("tokyo1").exists());
		// Heading and blank rows have no stn, so only station rows are counted: 87 live stations,
		// in name order.
		List<HashMap<String, String>> stations = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> row : rows(main.findViewById(R.id.listStations))) {
			if (row.get("stn") != null) stations.add(row);
		}
		List<String> names = values(stations, "name");
		assertEquals(87, names.size());
		List<String> sorted = new ArrayList<String>(names);
		sorted.sort(null);
		assertEquals(sorted, names);
		assertFalse(names.contains("Takanawa Gateway"));
	}

	@Test
	public void typingInTheFilterBoxKeepsTheStationsWhoseNamesHoldIt() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.findViewById(R.id.listStations);
		((EditText) main.findViewById(R.id.filterText)).setText("shin");
		// Filtering finishes asynchronously, so the test waits until the count reaches the four
		// matches.
		TestSupport.until(() -> list.getAdapter().getCount() == 4);
		// Matching ignores case, so "shin" keeps the names spelled with "Shin".
		assertEquals(Arrays.asList("Shin-kiba", "Shinagawa", "Shinjuku", "Shinjuku-sanchome"), values(rows(list), "name"));
	}

	@Test
	public void tappingAStationShowsItsLinesWithCodesAndVias() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		StationDetails details = openDetails(main, "Yurakucho");
		List<HashMap<String, String>> lines = rows(details.findViewById(R.id.listStationDetails));
		// Row 0 is the heading and each later row is one line: key "2" holds the code, with its
		// via where there is one, and key "1" holds the line name.
		assertEquals("Lines at Yurakucho", lines.get(0).get("1"));
		assertEquals(Arrays.asList("H-08 via Hibiya", "C-09 via Hibiya", "Y-18", "I-08 via Hibiya", "JY-30", "JK-25"),
				values(lines.subList(1, lines.size()), "2"));
		assertEquals(Arrays.asList("Hibiya", "Chiyoda", "Yūrakuchō", "Mita", "Yamanote", "Keihin–Tōhoku"),
				values(lines.subList(1, lines.size()), "1"));
		// A station in service shows no toast.
		assertNull(ShadowToast.getLatestToast());

		// a station out of service is listed only among its line's stations
		shadowOf(main).clickMenuItem(Main.MENU_LINE + 14);
		openDetails(main, "Takanawa Gateway");
		assertEquals(main.getString(R.string.underconsS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMapButtonOpensTheStationsLocationOrSaysThereIsNoNetwork() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		StationDetails details = openDetails(main, "Tokyo");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addDataScheme("geo");
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		// A map activity is registered for geo: intents so that the button has an activity to
		// start.
		ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
		shadowOf(details.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(details.getPackageManager()).addIntentFilterForActivity(maps, geo);

		details.findViewById(R.id.mapButton).performClick();
		// The station's coordinates form the geo URI.
		assertEquals("geo:35.6812,139.7671", shadowOf(details).getNextStartedActivity().getData().toString());

		ConnectivityManager cm = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the button shows a toast and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		details.findViewById(R.id.mapButton).performClick();
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals("Internet OFF, Map cannot be shown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingALineListsItsStationsInNumberOrderWithoutItsVias() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// the fourth line of the table is the Hibiya line
		shadowOf(main).clickMenuItem(Main.MENU_LINE + 3);
		List<HashMap<String, String>> rows = rows(main.findViewById(R.id.listStations));
		// Row 0 names the line and its two ends; the last row is left out of the code check.
		assertEquals("Hibiya (Naka-meguro -> Kita-senju)", rows.get(0).get("name"));
		assertEquals(Arrays.asList("H-01", "H-02", "H-04", "H-07", "H-08", "H-09", "H-10", "H-13", "H-14", "H-16", "H-18", "H-22"),
				values(rows.subList(1, rows.size() - 1), "linmark"));
		// Row 5 is H-08, the Hibiya station; Yurakucho is listed at H-08 only as a via, so it is
		// absent here.
		assertEquals("Hibiya", rows.get(5).get("name"));
		assertFalse(values(rows, "name").contains("Yurakucho"));

		// Going back to all stations brings Yurakucho back.
		shadowOf(main).clickMenuItem(Main.MENU_ALL_STATIONS);
		assertTrue(values(rows(main.findViewById(R.id.listStations)), "name").contains("Yurakucho"));
	}
}
