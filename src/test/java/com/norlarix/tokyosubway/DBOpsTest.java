package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DBOpsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshGlobal();
		app = RuntimeEnvironment.getApplication();
	}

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

		Global.toggleVibration = "ON";
		db = installed();
		db.getUserSettings();
		db.close();
		assertEquals("OFF", Global.toggleVibration);
	}

	@Test
	public void anEmptyStoredTooltipLeavesTheCurrentOne() throws Exception {
		installed().close();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("tokyo1").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("CREATE TABLE userparams (_id INTEGER PRIMARY KEY, value)");
		raw.execSQL("INSERT INTO userparams VALUES (13, '')");
		raw.close();

		Global.tooltip = 3;
		DBOps db = installed();
		db.getUserSettings();
		db.close();
		assertEquals(3, Global.tooltip);
	}
}
