/*
 * On create, installs and opens the database, applies the saved settings and language, and loads
 * the line table once per process. Every resume rebuilds the station list and both spinners
 * through DBOps.lineDetails. The options menu switches between all stations and a single line
 * (shownLine), toggles settings that are saved at once, and opens the line filter. Search copies
 * both spinner choices into Global and hands over to RouteList, and the nearest-station item fills
 * From from the last known location. Each database step opens its own DBOps and closes it before
 * returning.
 */
package com.norlarix.tokyosubway;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The launcher: installs the station database, loads the settings and the lines, and lists the
 * live stations, or one line's stations, through SpLineAdapter.
 */
public class Main extends AppCompatActivity {

	static final int MENU_ALL_STATIONS = 1;
	static final int MENU_FILTER_LINES = 2;
	static final int MENU_NEAREST = 3;
	static final int MENU_VIBRATION = 4;
	static final int MENU_TOAST = 5;
	static final int MENU_JAPANESE = 6;
	/**
	 * onRequestPermissionsResult acts only on this request code.
	 */
	static final int REQUEST_LOCATION = 1;
	// Menu ids of the lines: MENU_LINE plus the line's place in Global.lineinclusion.
	static final int MENU_LINE = 100;

	ListView stationList;
	EditText filterText;
	/**
	 * Rebuilt by every loadStations and null until the first onResume, which the filter listener
	 * checks for.
	 */
	SpLineAdapter adapter;
	Spinner fromSpinner;
	Spinner toSpinner;
	// The code of the line whose stations are shown, or null for all live stations.
	String shownLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		DBOps db = new DBOps(this);
		try {
			// An install failure is raised as an Error instead of being caught, so start-up does
			// not go on without the database file.
			db.createDataBase();
			db.openDataBase();
		} catch (IOException e) {
			throw new Error("Error installing database", e);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Settings are read before the language is chosen, because an empty saved langset means
		// follow the device locale, e.g. "" on a Japanese device gives "ja".
		db.getUserSettings();
		Global.language = Global.langset.equals("") ? Locale.getDefault().getLanguage() : Global.langset;
		// fetchLineInclusion appends to Global.linesAll, so it runs once per process.
		if (Global.lineinclusion == null) {
			db.fetchLineInclusion();
		}
		db.close();

		stationList = findViewById(R.id.listStations);
		stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
				// heading and blank rows have no station
				if (map.get("stn") == null) return;
				// The row goes through Global instead of the intent, so both fields are set before
				// StationDetails starts.
				Global.station = map.get("name");
				Global.stationMap = map;
				startActivity(new Intent(Main.this, StationDetails.class));
			}
		});

		fromSpinner = findViewById(R.id.spinnerFrom);
		toSpinner = findViewById(R.id.spinnerTo);

		filterText = findViewById(R.id.filterText);
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// a restored filter text arrives before onResume makes the adapter; loadStations applies it
				if (adapter != null) adapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a line choice saved in FilterLines shows here as
		// soon as it closes.
		loadStations();
	}

	/** Points the spinner at the current Global.stations, keeping its choice while it is listed. */
	void fillSpinner(Spinner spinner) {
		// Read before setAdapter so it can be restored afterwards; a station that is no longer
		// listed, e.g. one on a newly excluded line, leaves the spinner on its first item.
		Object chosen = spinner.getSelectedItem();
		// Copies Global.stations so later changes to the shared list cannot change this adapter's
		// items.
		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(Global.stations));
		names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(names);
		if (chosen != null && Global.stations.contains(chosen)) {
			spinner.setSelection(Global.stations.indexOf(chosen));
		}
	}

	/** Lists the live stations, or the stations of shownLine, and keeps the name filter. */
	void loadStations() {
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Cleared before every lineDetails call so the rows of one listing never mix with the
		// previous listing's.
		Global.stnlineslist.clear();
		Global.lineDetailsCallingActivity = "";
		// Runs even when one line is shown: the spinners are filled from Global.stations right
		// after this all-stations pass, and only then are its rows replaced by the line's.
		db.lineDetails();
		fillSpinner(fromSpinner);
		fillSpinner(toSpinner);
		if (shownLine != null) {
			Global.stnlineslist.clear();
			// The line is passed through Global.line; ascdesc is emptied so a direction left
			// behind by RouteList's leg view does not reach the full line.
			Global.line = shownLine;
			Global.ascdesc = "";
			Global.lineDetailsCallingActivity = "Main";
			db.lineDetails();
		}
		db.close();

		// A new adapter each time drops any filter on the old one, so the box's text is applied
		// again below.
		adapter = new SpLineAdapter(this, Global.stnlineslist, R.layout.listrowd, new String[] {"name"}, new int[] {R.id.nam});
		stationList.setAdapter(adapter);
		// E.g. with "shin" still typed, coming back from FilterLines keeps only the matching
		// names.
		if (filterText.getText().length() > 0) {
			adapter.getFilter().filter(filterText.getText());
		}
	}

	/** The Search button: finds both stations' lines and lists the routes between them. */
	public void search(View view) {
		// String.valueOf turns a null selection from an empty spinner into "null" instead of
		// throwing.
		Global.sname = String.valueOf(fromSpinner.getSelectedItem());
		Global.dname = String.valueOf(toSpinner.getSelectedItem());
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// spinnerStationSelect takes the end to resolve from Global.spinner, so it is set before
		// each call: "S" for From, then "D" for To.
		Global.spinner = "S";
		db.spinnerStationSelect();
		Global.spinner = "D";
		db.spinnerStationSelect();
		db.close();
		// RouteList reads sname and dname from Global and runs the search itself on a new
		// connection.
		startActivity(new Intent(this, RouteList.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu lines = menu.addSubMenu(R.string.menuLines);
		// The ids MENU_LINE+i sit above the fixed items; with 19 lines they run from 100 to 118,
		// and the order argument i keeps the table order.
		for (int i = 0; i < Global.lineinclusion.size(); i++) {
			lines.add(Menu.NONE, MENU_LINE + i, i, Global.lineinclusion.get(i).get("linename"));
		}
		menu.add(Menu.NONE, MENU_ALL_STATIONS, Menu.NONE, R.string.menuAllStations);
		menu.add(Menu.NONE, MENU_FILTER_LINES, Menu.NONE, R.string.menuFilterLines);
		menu.add(Menu.NONE, MENU_NEAREST, Menu.NONE, R.string.menuNearest);
		menu.add(Menu.NONE, MENU_VIBRATION, Menu.NONE, R.string.menuVibration).setCheckable(true);
		menu.add(Menu.NONE, MENU_TOAST, Menu.NONE, R.string.menuToast).setCheckable(true);
		menu.add(Menu.NONE, MENU_JAPANESE, Menu.NONE, R.string.menuJapanese).setCheckable(true);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_VIBRATION).setChecked(Global.toggleVibration.equals("ON"));
		menu.findItem(MENU_TOAST).setChecked(Global.toggleToast.equals("ON"));
		// The checks are recomputed each time the menu opens, so they always follow the current
		// Global values.
		menu.findItem(MENU_JAPANESE).setChecked(Global.language.equals("ja"));
		return super.onPrepareOptionsMenu(menu);
	}

	/** Selects the station nearest the device's last known location as From. */
	void nearestStation() {
		// the user may grant only the approximate location
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location last = null;
		// getProviders(true) lists only enabled providers, and the newest fix by getTime wins,
		// e.g. a 10-second-old fix over a 5-minute-old one.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		if (last == null) {
			Toast.makeText(this, R.string.noLocation, Toast.LENGTH_SHORT).show();
			return;
		}
		// searchStationNearby runs on these coordinates, and its result is read from
		// Global.nearbystation below.
		Global.lastKnownLat = last.getLatitude();
		Global.lastKnownLon = last.getLongitude();
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.searchStationNearby();
		db.close();
		// indexOf gives -1 when the nearest station is not in the spinner, e.g. one on an excluded
		// line, and Math.max turns that into the first item.
		fromSpinner.setSelection(Math.max(0, Global.stations.indexOf(Global.nearbystation)));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Either fine or coarse location is enough; the return keeps a second lookup from running
		// when both are granted, and denying both does nothing.
		for (int result : grantResults) {
			if (requestCode == REQUEST_LOCATION && result == PackageManager.PERMISSION_GRANTED) {
				nearestStation();
				return;
			}
		}
	}

	/** Saves the settings; after a switch of language, reloads the names in the new one. */
	void saveSettings(boolean languageSwitched) {
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Every toggle saves all the settings together; the language flag only adds the reload.
		db.saveUserSettings();
		if (languageSwitched) {
			// the cached names were read in the old language
			Global.linenames = null;
			Global.vialist = null;
			// Without this clear, each language switch would double linesAll, because
			// fetchLineInclusion appends to it.
			Global.linesAll.clear();
			db.fetchLineInclusion();
		}
		db.close();
		if (languageSwitched) {
			// Runs after close, because loadStations opens its own connection.
			loadStations();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_ALL_STATIONS) {
			// null brings back the list of all live stations.
			shownLine = null;
			loadStations();
			return true;
		}
		if (id == MENU_NEAREST) {
			nearestStation();
			return true;
		}
		if (id == MENU_VIBRATION) {
			Global.toggleVibration = Global.toggleVibration.equals("ON") ? "OFF" : "ON";
			saveSettings(false);
			return true;
		}
		if (id == MENU_TOAST) {
			Global.toggleToast = Global.toggleToast.equals("ON") ? "OFF" : "ON";
			saveSettings(false);
			return true;
		}
		if (id == MENU_JAPANESE) {
			// Sets langset as well as language so the choice is saved and overrides the device
			// locale at the next start; e.g. "ja" becomes "en".
			Global.langset = Global.language.equals("ja") ? "en" : "ja";
			Global.language = Global.langset;
			saveSettings(true);
			return true;
		}
		if (id == MENU_FILTER_LINES) {
			startActivity(new Intent(this, FilterLines.class));
			return true;
		}
		// The range check keeps other ids away from lineinclusion; id 103 picks index 3.
		if (id >= MENU_LINE && id < MENU_LINE + Global.lineinclusion.size()) {
			shownLine = Global.lineinclusion.get(id - MENU_LINE).get("line");
			loadStations();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
