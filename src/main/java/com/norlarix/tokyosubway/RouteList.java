/*
 * Runs the route search once on create for Global.sname and Global.dname and keeps the full result
 * in routes. On every resume it rebuilds the shown list from that result, removing routes that use
 * a line excluded in InPlaceFilterLines. Changing the sort order repeats the search on a new
 * connection. Tapping a leg row has DBOps.lineDetails fetch that leg's stations and shows them in
 * a dialog.
 */
package com.norlarix.tokyosubway;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists the routes between Global.sname and Global.dname through SpAdapter, hides those on lines
 * unticked in InPlaceFilterLines, and shows a leg's stations when its row is tapped.
 */
public class RouteList extends AppCompatActivity {

	static final int MENU_SORT_STOPS = 1;
	static final int MENU_SORT_CHANGES = 2;
	static final int MENU_FILTER_LINES = 3;

	ListView routeList;
	/**
	 * routes holds the full result of the last search; shown is its filtered subset, whose
	 * positions match the list rows.
	 */
	ArrayList<HashMap<String, String>> routes;
	ArrayList<HashMap<String, String>> shown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_list);
		setTitle(String.format(getResources().getString(R.string.routesTitle), Global.sname, Global.dname));
		routeList = findViewById(R.id.listRoutes);
		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> leg = shown.get(position);
				// A row with an empty "6" has no line to show, so tapping it does nothing.
				if (!leg.get("6").equals("")) {
					showLeg(leg);
				}
			}
		});
		// Searched in onCreate rather than onResume, so coming back from InPlaceFilterLines only
		// filters the existing result again.
		searchRoutes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showRoutes();
	}

	/** Runs the search on a new connection, as its temporary tables are made once per connection. */
	void searchRoutes() {
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// createEmptyRoutetables runs first on this connection, before searchRoutes uses the
		// tables it makes.
		db.createEmptyRoutetables();
		routes = db.searchRoutes();
		db.close();
	}

	/** Lists the routes, but those using a line of Global.routesLinesExcl; the label row stays. */
	void showRoutes() {
		shown = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> row : routes) {
			// rL lists the route's lines separated by commas; e.g. "m1,j1" is kept unless m1 or j1
			// is excluded.
			if (Collections.disjoint(Arrays.asList(row.get("rL").split(",")), Global.routesLinesExcl)) {
				shown.add(row);
			}
		}
		Global.SpAdapterCallingActivity = "RouteList";
		routeList.setAdapter(new SpAdapter(this, shown, R.layout.liststndet,
				new String[] {"1", "2", "3", "fmark", "tmark"},
				new int[] {R.id.line, R.id.fnam, R.id.tnam, R.id.fmark, R.id.tmark}));
	}

	/** Lists the stations of one leg, in travel order, in a dialog. */
	void showLeg(HashMap<String, String> leg) {
		// The lower end goes to stnrf and the higher to stnrt, and the travel direction goes to
		// ascdesc; e.g. from 25 to 1 gives 1, 25 and "DESC".
		int from = Integer.parseInt(leg.get("4"));
		int to = Integer.parseInt(leg.get("5"));
		Global.line = leg.get("6");
		Global.stnrf = Integer.toString(Math.min(from, to));
		Global.stnrt = Integer.toString(Math.max(from, to));
		Global.ascdesc = from < to ? "ASC" : "DESC";
		Global.lineDetailsCallingActivity = "RouteList";
		Global.stnlineslist.clear();
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.lineDetails();
		db.close();

		ListView stations = (ListView) LayoutInflater.from(this).inflate(R.layout.leg_stations, null);
		// Copies stnlineslist so the dialog keeps its rows when another screen clears the shared
		// list.
		stations.setAdapter(new SpLineAdapter(this, new ArrayList<HashMap<String, String>>(Global.stnlineslist),
				R.layout.listrowd, new String[] {"name"}, new int[] {R.id.nam}));
		new AlertDialog.Builder(this).setTitle(Global.linenam).setView(stations).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SORT_STOPS, Menu.NONE, R.string.sortByStops);
		menu.add(Menu.NONE, MENU_SORT_CHANGES, Menu.NONE, R.string.sortByChanges);
		menu.add(Menu.NONE, MENU_FILTER_LINES, Menu.NONE, R.string.filterRouteLines);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sort items fall through to a new search and redisplay; the filter item returns
		// early, since showRoutes runs again on resume.
		switch (item.getItemId()) {
		case MENU_SORT_STOPS:
			Global.sortByStops = "Y";
			Global.sortByChanges = "N";
			break;
		case MENU_SORT_CHANGES:
			Global.sortByStops = "N";
			Global.sortByChanges = "Y";
			break;
		case MENU_FILTER_LINES:
			startActivity(new Intent(this, InPlaceFilterLines.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		// The new search uses the changed sort flags on a new connection, so its temporary tables
		// are made afresh.
		searchRoutes();
		showRoutes();
		return true;
	}
}
