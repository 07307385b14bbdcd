/*
 * Shows the line-inclusion rows from Global.lineinclusion with a toggle each, and the Save button
 * has DBOps persist the flags and closes the screen. Main's onResume then reloads its stations, so
 * a saved exclusion shows as soon as this screen closes.
 */
package com.norlarix.tokyosubway;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;

/**
 * Lists every line with a toggle; SpAdapter's toggle keeps Global.lineinclusion and
 * Global.linesExcluded, and Save writes the changed flags to the database.
 */
public class FilterLines extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_lines);
		// the save hint shows once each time the screen opens
		Global.toastFilterOnce = "";
		ListView lines = findViewById(R.id.listLines);
		// Other screens set this shared tag to their own names, so it is set here on every create,
		// just before this screen's adapter is built.
		Global.SpAdapterCallingActivity = "FilterLines";
		lines.setAdapter(new SpAdapter(this, Global.lineinclusion, R.layout.liststndet,
				new String[] {"linename", "line", "branch", "include"},
				new int[] {R.id.line, R.id.fnam, R.id.tnam, R.id.onofftext}));
	}

	/** The Save button. */
	public void save(View view) {
		DBOps db = new DBOps(this);
		try {
			db.openDataBase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		db.updateLineInclusion();
		db.close();
		finish();
	}
}
