/*
 * After a search, the first opening builds one row per line used by the found routes. Each row is
 * labelled with the line's name from Global.lineinclusion and marked on or off from
 * Global.routesLinesExcl. Reopening reuses the same rows, so the ticks survive between visits
 * until the next search.
 */
package com.norlarix.tokyosubway;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Lists the lines of the found routes with a checkbox each; SpAdapter's checkbox keeps
 * Global.routesLinesExcl, which RouteList reads when it shows the routes again.
 */
public class InPlaceFilterLines extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_place_filter_lines);

		// searchRoutes empties the list, so it is filled once per search
		if (Global.linefiltration.isEmpty()) {
			for (String line : Global.routesLines) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("line", line);
				// Falls back to the bare code when no inclusion row matches; if several rows
				// match, the last one wins.
				map.put("linename", line);
				for (HashMap<String, String> inclusion : Global.lineinclusion) {
					if (inclusion.get("line").equals(line)) {
						map.put("linename", inclusion.get("linename"));
					}
				}
				// A line unticked earlier stays OFF, e.g. r1 in routesLinesExcl gives include
				// "OFF".
				map.put("include", Global.routesLinesExcl.contains(line) ? "OFF" : "ON");
				map.put("changed", "");
				Global.linefiltration.add(map);
			}
		}

		ListView lines = findViewById(R.id.listLines);
		Global.SpAdapterCallingActivity = "InPlaceFilterLines";
		lines.setAdapter(new SpAdapter(this, Global.linefiltration, R.layout.liststndet,
				new String[] {"linename", "line", "include"},
				new int[] {R.id.line, R.id.fnam, R.id.onofftext}));
	}
}
