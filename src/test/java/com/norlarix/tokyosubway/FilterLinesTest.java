/*
 * Drives FilterLines the way a user does, opening it from Main's menu. Toggling lines changes
 * Global.linesExcluded at once and gives the save hint once per opening. An unsaved choice already
 * shapes route search, and a saved one is read at the next start and hides the stations that only
 * the excluded line serves. Rows are laid out by hand so their child views exist and can be
 * clicked.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterLinesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
	}

	/** Opens FilterLines from Main's menu and lays its rows out. */
	static FilterLines open(Main main) {
		shadowOf(main).clickMenuItem(Main.MENU_FILTER_LINES);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FilterLines.class.getName(), started.getComponent().getClassName());
		FilterLines filter = Robolectric.buildActivity(FilterLines.class, started).setup().get();
		ListView lines = filter.findViewById(R.id.listLines);
		// A 4000-pixel-tall layout gives every row a child view, so getChildAt can find each
		// toggle.
		lines.measure(0, 0);
		lines.layout(0, 0, 480, 4000);
		return filter;
	}

	static void toggle(FilterLines filter, String line) {
		ListView lines = filter.findViewById(R.id.listLines);
		// Child index equals adapter position only while the list is unscrolled and every row
		// fits.
		int row = MainTest.values(MainTest.rows(lines), "line").indexOf(line);
		lines.getChildAt(row).findViewById(R.id.onoff).performClick();
	}

	static List<String> stationNames(Main main) {
		return MainTest.values(MainTest.rows(main.findViewById(R.id.listStations)), "name");
	}

	@Test
	public void switchingALineOffExcludesItAtOnceUntilSwitchedBackAndHintsOnceToSave() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		FilterLines filter = open(main);
		toggle(filter, "r1");
		toggle(filter, "u1");
		assertEquals(Arrays.asList("r1", "u1"), Global.linesExcluded);
		// Two toggles but one toast: the hint shows once per opening.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Line choice changed for this session. Press Save to keep it.", ShadowToast.getTextOfLatestToast());
		toggle(filter, "u1");
		assertEquals(Arrays.asList("r1"), Global.linesExcluded);

		// With toasts off, even a fresh opening shows no hint, so the count stays at 1.
		Global.toggleToast = "OFF";
		toggle(open(main), "u1");
		assertEquals(Arrays.asList("r1", "u1"), Global.linesExcluded);
		assertEquals(1, ShadowToast.shownToastCount());

		// The exclusion applies to route search even before Save.
		String routes = RouteListTest.routes(RouteListTest.search(main, "Shinjuku", "Tokyo").get()).toString();
		assertTrue(routes.contains("m1 "));
		assertFalse(routes.contains("r1 "));
	}

	@Test
	public void savedChoiceIsReadAtTheNextStartAndHidesStationsOnlyThatLineServes() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		FilterLines filter = open(main);
		toggle(filter, "e1");
		filter.findViewById(R.id.saveButton).performClick();
		assertTrue(filter.isFinishing());

		// Resets Global as a new process would, so linesExcluded can only come from the database.
		TestSupport.freshGlobal();
		ActivityController<Main> restarted = Robolectric.buildActivity(Main.class).setup();
		assertEquals(Arrays.asList("e1"), Global.linesExcluded);
		// With e1 excluded Tochomae disappears, while Roppongi stays.
		assertFalse(stationNames(restarted.get()).contains("Tochomae"));
		assertFalse(Global.stations.contains("Hikarigaoka"));
		assertTrue(stationNames(restarted.get()).contains("Roppongi"));

		filter = open(restarted.get());
		// Pausing Main lets the resume after Save run loadStations, as going back to Main would.
		restarted.pause();
		toggle(filter, "e1");
		filter.findViewById(R.id.saveButton).performClick();
		restarted.resume();
		assertTrue(stationNames(restarted.get()).contains("Tochomae"));
		assertTrue(Global.stations.contains("Hikarigaoka"));
	}
}
