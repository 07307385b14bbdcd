/*
 * Drives RouteList through Main's search controls under Robolectric and checks the listed routes,
 * their two sort orders, the leg station dialog and the in-place line filter. Each test builds
 * Main, picks stations on its spinners and presses Search, and search then starts RouteList from
 * the intent Main recorded. TestSupport.routes turns the list rows into one text line per route,
 * and numbers and ascending pull the Changes or Stops counts out of those lines to check ordering.
 * setUp resets Global before every test, so stations or settings changed by an earlier test do not
 * carry over.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
	}

	/** Chooses the stations on Main, presses Search and starts the RouteList that it asks for. */
	static ActivityController<RouteList> search(Main main, String from, String to) {
		((Spinner) main.findViewById(R.id.spinnerFrom)).setSelection(Global.stations.indexOf(from));
		((Spinner) main.findViewById(R.id.spinnerTo)).setSelection(Global.stations.indexOf(to));
		// Under Robolectric the click starts nothing by itself; it only records the intent, which
		// getNextStartedActivity then takes, and the assertion checks that it targets RouteList.
		main.findViewById(R.id.searchButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RouteList.class.getName(), started.getComponent().getClassName());
		// setup() runs create, start and resume with that intent; the controller is returned so a
		// caller can later pause and resume the same RouteList.
		return Robolectric.buildActivity(RouteList.class, started).setup();
	}

	static List<String> routes(RouteList routeList) {
		return TestSupport.routes(MainTest.rows(routeList.findViewById(R.id.listRoutes)));
	}

	static List<Integer> numbers(List<String> routes, String word) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (String route : routes) {
			// The whole line is replaced by the digits after the word, so with word "Stops" the
			// line "... | Changes: 1 Stops: 8" gives 8; a line without the word is left whole and
			// parseInt throws.
			numbers.add(Integer.parseInt(route.replaceAll(".*" + word + ": (\\d+).*", "$1")));
		}
		return numbers;
	}

	static boolean ascending(List<Integer> numbers) {
		// Sorting a copy leaves the caller's list untouched; an empty or one-item list always
		// counts as ascending.
		List<Integer> sorted = new ArrayList<Integer>(numbers);
		// A null comparator sorts by the Integers' natural order.
		sorted.sort(null);
		return sorted.equals(numbers);
	}

	@Test
	public void searchListsDirectRoutesFirstThenRoutesWithOneOrTwoChanges() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RouteList direct = search(main, "Shinjuku", "Tokyo").get();
		List<String> rows = MainTest.values(MainTest.rows(direct.findViewById(R.id.listRoutes)), "fmark");
		assertEquals(Arrays.asList("", "", "JC-05"), rows.subList(0, 3));
		assertEquals("r1 Shinjuku>Tokyo | Changes: 0 Stops: 4", routes(direct).get(0));

		List<String> changing = routes(search(main, "Honancho", "Ogikubo").get());
		assertEquals("b1 Honancho>Nakano-sakaue, m1 Nakano-sakaue>Ogikubo | Changes: 1 Stops: 8", changing.get(0));
		assertTrue(changing.contains("b1 Honancho>Nakano-sakaue, m1 Nakano-sakaue>Shinjuku, u1 Shinjuku>Ogikubo | Changes: 2 Stops: 11"));
		// No route in this search may be direct: every listed route has at least one change.
		assertFalse(numbers(changing, "Changes").contains(0));

		((Spinner) main.findViewById(R.id.spinnerFrom)).setSelection(0);
		((Spinner) main.findViewById(R.id.spinnerTo)).setSelection(Global.stations.indexOf("Tokyo"));
		main.findViewById(R.id.searchButton).performClick();
		RouteList none = Robolectric.buildActivity(RouteList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// With no real origin the list still holds exactly one row instead of being empty.
		assertEquals(1, ((ListView) none.findViewById(R.id.listRoutes)).getAdapter().getCount());
	}

	@Test
	public void theMenuSortsByChangesOrByStops() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RouteList routeList = search(main, "Shibuya", "Asakusa").get();
		List<String> byStops = routes(routeList);
		assertTrue(ascending(numbers(byStops, "Stops")));
		// The default order is by stops; checking that changes are then out of order proves the
		// two menu sorts give different lists for this pair.
		assertFalse(ascending(numbers(byStops, "Changes")));

		shadowOf(routeList).clickMenuItem(RouteList.MENU_SORT_CHANGES);
		List<String> byChanges = routes(routeList);
		assertTrue(ascending(numbers(byChanges, "Changes")));
		// After sorting by changes the direct route comes first even though its 18 stops are more
		// than some routes with changes.
		assertEquals("g1 Shibuya>Asakusa | Changes: 0 Stops: 18", byChanges.get(0));

		shadowOf(routeList).clickMenuItem(RouteList.MENU_SORT_STOPS);
		// Sorting by stops again gives back exactly the first list, order included.
		assertEquals(byStops, routes(routeList));
	}

	/** Taps the leg row on the given line and reads the station names of the dialog it opens. */
	static List<String> legStations(RouteList routeList, String line) {
		ListView list = routeList.findViewById(R.id.listRoutes);
		// The position is the index of the row whose "6" value is the line; the view argument is
		// null and the id 0, as the click handler is only given the position here.
		list.performItemClick(null, MainTest.values(MainTest.rows(list), "6").indexOf(line), 0);
		ListView stations = ShadowDialog.getLatestDialog().findViewById(R.id.legStations);
		List<String> names = MainTest.values(MainTest.rows(stations), "name");
		// The first and last rows of the dialog list are dropped, so only the rows between them
		// are compared; the dialog needs at least two rows.
		return names.subList(1, names.size() - 1);
	}

	@Test
	public void tappingALegListsItsStationsInTravelOrderTheShortWayRoundTheLoop() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RouteList routeList = search(main, "Tokyo", "Shinagawa").get();
		List<String> expected = Arrays.asList("Tokyo", "Yurakucho", "Shimbashi", "Hamamatsucho", "Tamachi", "Takanawa Gateway", "Shinagawa");
		// Both the j1 and the k1 leg must give these seven stations in the order travelled, going
		// the shorter way round the loop.
		assertEquals(expected, legStations(routeList, "j1"));
		assertEquals(expected, legStations(routeList, "k1"));
	}

	@Test
	public void untickingALineInTheInPlaceFilterHidesItsRoutesUntilTickedAgain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ActivityController<RouteList> controller = search(main, "Shinjuku", "Tokyo");
		assertTrue(routes(controller.get()).toString().contains("r1 "));

		shadowOf(controller.get()).clickMenuItem(RouteList.MENU_FILTER_LINES);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		// Pausing RouteList here stands for it leaving the screen while the filter activity is
		// shown, so the later resume is the point where it must pick up the change.
		controller.pause();
		InPlaceFilterLines filter = Robolectric.buildActivity(InPlaceFilterLines.class, started).setup().get();
		ListView lines = filter.findViewById(R.id.listLines);
		// Measuring and laying out the list at 480 by 4000 makes it create child views; with no
		// scrolling the child index matches the row index found below.
		lines.measure(0, 0);
		lines.layout(0, 0, 480, 4000);
		int r1 = MainTest.values(MainTest.rows(lines), "line").indexOf("r1");
		// Clicking r1's check box unticks it while RouteList is paused.
		lines.getChildAt(r1).findViewById(R.id.checkBox).performClick();
		controller.resume();
		List<String> filtered = routes(controller.get());
		// Other lines still give routes, so the list is not simply emptied by the filter.
		assertFalse(filtered.isEmpty());
		assertFalse(filtered.toString().contains("r1 "));

		controller.pause();
		// The same check box is clicked again to tick r1 back, and the next resume must show its
		// routes again.
		lines.getChildAt(r1).findViewById(R.id.checkBox).performClick();
		controller.resume();
		assertTrue(routes(controller.get()).toString().contains("r1 "));
	}
}
