/*
 * Checks DBOps against the bundled database under Robolectric: installation copies the asset once
 * and keeps user settings across reopenings, an empty stored tooltip value is ignored, and the
 * route search follows its rules on passing stations, the loop line and excluded lines. Global is
 * reset before each test, and route searches follow the call order of Main and RouteList over two
 * connections.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBOpsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * createDataBase runs on every call, so a second call in a test covers the already-installed
	 * path.
	 */
	private DBOps installed() throws Exception {
		DBOps db = new DBOps(app);
		db.createDataBase();
		db.openDataBase();
		return db;
	}

	@Test
	public void firstStartCopiesTheAssetAndLaterStartsKeepTheCopy() throws Exception {
		DBOps db = installed();
		ArrayList<HashMap<String, String>> lines = db.fetchLines();
		assertEquals(19, lines.size());
		assertEquals("G", lines.get(0).get("lincode"));
		assertEquals("Ginza", lines.get(0).get("name"));
		Global.toggleVibration = "OFF";
		db.saveUserSettings();
		db.close();

		// Changed in memory before reopening, so the assert shows that the value came back from
		// the database and not from Global.
		Global.toggleVibration = "ON";
		db = installed();
		db.getUserSettings();
		db.close();
		assertEquals("OFF", Global.toggleVibration);
	}

	@Test
	public void anEmptyStoredTooltipLeavesTheCurrentOne() throws Exception {
		installed().close();
		// Creates userparams with an empty value by writing straight into the installed file,
		// bypassing DBOps.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("tokyo1").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("CREATE TABLE userparams (_id INTEGER PRIMARY KEY, value)");
		raw.execSQL("INSERT INTO userparams VALUES (13, '')");
		raw.close();

		// A nonzero value set beforehand shows that the empty stored value left it untouched.
		Global.tooltip = 3;
		DBOps db = installed();
		db.getUserSettings();
		db.close();
		assertEquals(3, Global.tooltip);
	}

	/** Loads the lines and vias as Main does, then searches on a new connection as RouteList does. */
	private List<String> routes(String from, String to) throws Exception {
		DBOps db = installed();
		// Lines are loaded once per test, since fetchLineInclusion appends to Global.linesAll, and
		// lineDetails is called as Main's resume would.
		if (Global.lineinclusion == null) {
			db.fetchLineInclusion();
			db.lineDetails();
		}
		Global.sname = from;
		Global.dname = to;
		Global.spinner = "S";
		db.spinnerStationSelect();
		Global.spinner = "D";
		db.spinnerStationSelect();
		db.close();
		// A second connection, as RouteList uses, so the temporary route tables start empty.
		db = installed();
		db.createEmptyRoutetables();
		List<String> routes = TestSupport.routes(db.searchRoutes());
		db.close();
		return routes;
	}

	@Test
	public void routeSearchRules() throws Exception {
		// Ginza lies on the Ginza line between Shibuya and Ueno: no change at Ueno after passing it
		List<String> passing = routes("Shibuya", "Ginza");
		assertTrue(passing.contains("g1 Shibuya>Akasaka-mitsuke, m1 Akasaka-mitsuke>Ginza | Changes: 1 Stops: 7"));
		assertFalse(passing.toString().contains("g1 Shibuya>Ueno"));

		// Tokyo is 1 and Shinagawa 25 on the Yamanote loop: 6 stops the short way, alone or after a change
		assertTrue(routes("Tokyo", "Shinagawa").contains("j1 Tokyo>Shinagawa | Changes: 0 Stops: 6"));
		assertTrue(routes("Korakuen", "Shinagawa").contains("m1 Korakuen>Tokyo, j1 Tokyo>Shinagawa | Changes: 1 Stops: 11"));

		// Routes between Shinjuku and Tokyo must still exist with r1 excluded, and none may use
		// it; the trailing space matches only the exact code r1.
		Global.linesExcluded.add("r1");
		List<String> excluded = routes("Shinjuku", "Tokyo");
		assertFalse(excluded.isEmpty());
		assertFalse(excluded.toString().contains("r1 "));
	}
}
