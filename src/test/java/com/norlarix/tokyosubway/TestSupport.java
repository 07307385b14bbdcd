/*
 * Helpers the tests share: resetting Global's public static fields to their starting values,
 * waiting for work posted to the main looper, and reading route rows back as text. freshGlobal is
 * called from setUp before each test so static state from earlier tests cannot leak in.
 */
package com.norlarix.tokyosubway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Gives Global the values a new process has: its class file is defined again in a loader of
	 * its own, and each public static field is copied from that fresh copy.
	 */
	static void freshGlobal() throws Exception {
		String name = Global.class.getName();
		byte[] bytes;
		try (InputStream in = Global.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			bytes = in.readAllBytes();
		}
		// A null parent makes this loader define Global itself instead of handing the request to
		// the loader that already holds it, so its static fields start over.
		Class<?> fresh = new ClassLoader(null) {
			Class<?> define() {
				return defineClass(name, bytes, 0, bytes.length);
			}
		}.define();
		for (Field f : fresh.getFields()) {
			// Each public static field of the live Global is set from the fresh class, whose
			// static initializer runs on this first read.
			Global.class.getField(f.getName()).set(null, f.get(null));
		}
	}

	/** Runs the main looper until the condition holds, as a filter's results arrive from its own thread. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of a 10 ms sleep, about two seconds, each followed by running whatever
		// the main looper has queued.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/**
	 * Reads searchRoutes' rows as one line per route: its legs as "line from>to", then its changes
	 * and stops rows, as in "g1 Shibuya>Ginza | Changes: 0 Stops: 8".
	 */
	static List<String> routes(List<HashMap<String, String>> rows) {
		List<String> routes = new ArrayList<String>();
		StringBuilder route = null;
		for (HashMap<String, String> row : rows) {
			// A non-empty "6" value marks a leg row; its line, then the "2" and "3" values as from
			// and to, are added to the current route, with a comma before every leg but the first.
			if (!row.get("6").equals("")) {
				route.append(route.length() == 0 ? "" : ", ").append(row.get("6")).append(' ')
						.append(row.get("2")).append('>').append(row.get("3"));
			} else if (row.get("2").startsWith("Route ")) {
				// A "Route " row starts a new route, so it must come before that route's legs.
				route = new StringBuilder();
			} else if (row.get("2").startsWith("Changes: ")) {
				// A "Changes: " row ends the route: its "2" value holds the changes and its "3"
				// value the stops.
				routes.add(route + " | " + row.get("2") + " " + row.get("3"));
			}
		}
		return routes;
	}
}
