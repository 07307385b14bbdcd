/*
 * Checks the name filter of SpLineAdapter on three rows that hold only a "name" value. The filter
 * runs off the main thread, so each check waits with TestSupport.until for the count it expects;
 * the test then checks which row objects are kept, their order and that a shown row binds its name
 * to the nam view.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SpLineAdapterTest {

	/**
	 * Builds a row with only the "name" key, the one column the adapter binds.
	 */
	private static HashMap<String, String> row(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		return map;
	}

	@Test
	public void nameFilterKeepsRowsWhoseLowercasedNameHoldsTheText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(row("Ikebukuro"));
		rows.add(row("Shinjuku"));
		rows.add(row("Shinagawa"));
		SpLineAdapter adapter = new SpLineAdapter(app, rows, R.layout.listrowd, new String[] {"name"}, new int[] {R.id.nam});
		ListView list = new ListView(app);
		list.setAdapter(adapter);

		adapter.getFilter().filter("shin");
		// "shin" matches Shinjuku and Shinagawa, whose lowercased names hold it, and leaves out
		// Ikebukuro.
		TestSupport.until(() -> adapter.getCount() == 2);
		// The kept rows are the caller's own map objects in their first order, so Shinagawa sits
		// at filtered index 1.
		assertSame(rows.get(2), adapter.getItem(1));
		View shown = adapter.getView(1, null, list);
		assertEquals("Shinagawa", ((TextView) shown.findViewById(R.id.nam)).getText().toString());

		adapter.getFilter().filter("Shin");
		// The query is not lowercased, so "Shin" matches no lowercased name and the count drops to
		// 0.
		TestSupport.until(() -> adapter.getCount() == 0);

		adapter.getFilter().filter("");
		TestSupport.until(() -> adapter.getCount() == 3);
		// An empty query brings back all three rows in their first order.
		assertSame(rows.get(0), adapter.getItem(0));
	}
}
