/*
 * Sets up a prebuilt SQLite database of stations, lines and connections by copying it from the
 * app's assets, then answers the app's queries by reading and writing shared fields on Global.
 * createDataBase must run first so the file exists, and openDataBase then sets DB, which every
 * query method uses. Route search needs createEmptyRoutetables before searchRoutes, plus the
 * station numbers and lines that spinnerStationSelect stores. searchRoutes tries direct routes
 * through directRoute and one- or two-change routes through indirectRoute, which write rows to
 * temporary tables that it then reads back into a display list. The route helpers read
 * Global.vialist, which lineDetails loads.
 */
package com.norlarix.tokyosubway;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper for its file creation and version check only; the schema and data come
 * from copying the asset file, not from onCreate.
 */
public class DBOps extends SQLiteOpenHelper{ 

	//The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/com.norlarix.tokyosubway/databases/"; 
    
    /**
     * The same name serves as the asset file to copy and as the database file name on the device.
     */
    private static String DB_NAME = "tokyo1";
	/**
	 * Raising this makes getWritableDatabase call onUpgrade on an existing file, which replaces it
	 * with a fresh copy of the asset.
	 */
	private static int DB_VERSION = 1;
    
    /**
     * Set only by openDataBase and null until then; every query method dereferences it directly.
     */
    private SQLiteDatabase DB; 
    private final Context myContext;
    
    /**
     * These fields carry state between searchRoutes and its helpers instead of parameters:
     * dirline, fline and tline name the line or lines being tried, and sname, dname, sstnr and
     * dstnr hold the leg being written.
     */
    String dirlinnam = "";
    String fline = "";
    String tline = "";
    String flinnam = "";
    String tlinnam = "";
    String dirline = "";
    String constnname = "";
    String constn = "";
    String sstnr = "";
    String dstnr = "";
    String sname = "";
    String dname = "";
    /**
     * Route id that links a routelist header row to its routelistdet rows; the search helpers
     * increment it once per route written, and searchRoutes resets it to 0 before reading results
     * back, after which it counts displayed routes.
     */
    int counter = 0;
    /**
     * Both are recomputed for each route just before its header row is written.
     */
    int stops = 0;
    int changes = 0;
    /**
     * Keys of routes already written, used to stop the same route being stored twice: a direct
     * route's key is the first letter of its line, and indirect keys join line letters with
     * change-station codes.
     */
    List<String> dupCheck = new ArrayList<String>();
    /**
     * Comma-joined line codes of the current route's legs, built by updateRouteListDet and cleared
     * by updateRouteListHeader once the header row is stored.
     */
    String routeLines = "";
    
    /**
     * Result list built by searchRoutes; map is scratch space that gets a new HashMap for every
     * row it adds.
     */
    ArrayList<HashMap<String, String>> mylist2;
    HashMap<String, String> map;

	/** Constructor Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context */
	public DBOps(Context context) { 
		
		// The null cursor factory gives the default cursors; name and version drive the helper's
		// create and upgrade checks.
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
		
	}

	/**
	 * Deletes the device copy and copies the asset again, so whatever the asset holds replaces
	 * everything written on the device, including the userparams table that saveUserSettings
	 * creates.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	    Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade");
	    	    
	    myContext.deleteDatabase(DB_NAME);
		Log.i(this.getClass().getSimpleName(), "Existing Database Deleted");

		try { 
			
			Log.i(DBOps.class.getName(), "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			
	        Log.i(this.getClass().getSimpleName(), "Copy Database Method called from onUpgrade");
			copyDataBase();
			
		} catch (IOException mIOException) { 
			
			// The IOException is rethrown as an unchecked Error, so callers need no throws clause
			// but the failure is not recoverable through normal exception handling.
			throw new Error("Error copying database");
			
		} 
	    
	}

 	/** Creates an empty database on the system and rewrites it with your own database. */
	public void createDataBase() throws IOException{ 

		Log.i(this.getClass().getSimpleName(), "Check if DB already exists"); 
		
		boolean dbExist = checkDataBase();
		
		if(dbExist){ 
			
	        Log.i(this.getClass().getSimpleName(), "DB Already exists");
	        Log.i(this.getClass().getSimpleName(), "Get Writable Database called to check if DBVERSION has increased and if DB needs copying");
	    	
	        // On an existing file, getWritableDatabase compares the stored version with DB_VERSION
	        // and calls onUpgrade if the constant is higher; otherwise nothing changes.
	        this.getWritableDatabase();
	        
		} else{ 
			
	       Log.i(this.getClass().getSimpleName(), "DB Does not Exist, to be created");
		   Log.i(this.getClass().getSimpleName(), "Get Writable Database being called to create empty DB file");
		   
		   // The helper creates the databases directory and an empty file at the target path, and
		   // close releases the helper's handle before copyDataBase overwrites the file byte by
		   // byte.
		   this.getWritableDatabase();
		   
		   close();
		   
			try {
				
		        Log.i(this.getClass().getSimpleName(), "Copy Database being called from createDB");
		        copyDataBase(); 
		        
		    } catch (IOException mIOException) { 
		    	
		    	throw new Error("Error copying database");
		    	
		    }
		    
		} 		
		
	}

	/** Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't */
	private boolean checkDataBase(){ 
	    
	    DB_PATH = myContext.getDatabasePath(DB_NAME).getPath(); 		
		
    	SQLiteDatabase checkDB = null; 
     
	    try{ 
	    	
	        checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,SQLiteDatabase.OPEN_READONLY); 
	        
	    }catch(SQLiteException e){ 
	    	
	    	//database doesn't exist yet. 
	    	
	    }
	    
		if(checkDB != null){ 
			
			checkDB.close(); 
			
		}
		
		// The handle is closed straight away, so this only reports existence and leaves nothing
		// open.
		return checkDB != null; 
		
	}

	/** Copies your database from your local assets-folder to the just created empty database 
	 * in the system folder, from where it can be accessed and handled. This is done by transfering 
	 * bytestream. */
	private void copyDataBase() throws IOException{ 
		
	    Log.i(this.getClass().getSimpleName(), "Inside copyDatabase"); 
		
		//Open your local db as the input stream 
		// this assumes your database is in assets folder
		InputStream myInput = myContext.getAssets().open(DB_NAME); 
		// Path to the just created empty db
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath(); 		
		
		OutputStream myOutput = new FileOutputStream(DB_PATH);
		
		//transfer bytes from the inputfile to the outputfile 
		byte[] buffer = new byte[1024]; 
		int length; 
		
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read, so the final partial buffer is not padded.
		while ((length = myInput.read(buffer))>0){
			
			myOutput.write(buffer, 0, length); 
			
		}
		
		//Close the streams 
		myOutput.flush(); 
		myOutput.close(); 
		myInput.close(); 
		
	    Log.i(this.getClass().getSimpleName(), "Copy Database completed");
		    
	}

	/**
	 * Must run after createDataBase so that the file exists; every later query method uses the DB
	 * handle set here.
	 */
	public void openDataBase() throws SQLException{ 
		
	    Log.i(this.getClass().getSimpleName(), "Inside openDatabse DB being opened");
	    
	    DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
		
		//Open the database 
		String myPath = DB_PATH; 
		// Opened read-write because route search creates temporary tables and inserts rows, and
		// the settings and line-inclusion methods write tables.
		DB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE); 
	
	    Log.i(this.getClass().getSimpleName(), "DB opened");
	    
	}

	/**
	 * Closes the handle from openDataBase as well as the helper's own, because they are separate
	 * connections to the same file.
	 */
	@Override
	public synchronized void close() { 
		
	    Log.i(this.getClass().getSimpleName(), "Inside close, DB being closed");
	    
	    if(DB != null) {
	    	
	    	DB.close(); 
	    	
	    } 
	    
	    super.close();
	    
	    Log.i(this.getClass().getSimpleName(), "Database Closed");
	    
	}
	
	/**
	 * Left empty because the tables arrive with the copied asset file rather than being created
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Looks up the station chosen in the source ("S") or destination ("D") spinner by English or
	 * Japanese name and stores its code, coordinates, zone, map position and serving lines in the
	 * matching Global fields; any other spinner value stores nothing.
	 */
	public void spinnerStationSelect() {

		String stn = "";
		String lat = "";
		String lon = "";
		String zone = "";
		String x = "";
		String y = "";
		
		List<String> line = new ArrayList<String>();
		
		String spinner = Global.spinner;
		String lstn = "";
		
		if(spinner.equals("S")) {lstn = Global.sname; }
		if(spinner.equals("D")) {lstn = Global.dname; }
		
		// Matching on both name columns lets the lookup work with either display language; only
		// the first matching row is used.
		String Query = "SELECT * FROM stations where name = ? OR nameja = ?";
		Cursor c = DB.rawQuery(Query, new String[] { String.valueOf(lstn), String.valueOf(lstn) });

		if (c != null ) {
			
		    if  (c.moveToFirst()) {
		       
		    	stn = c.getString(c.getColumnIndex("stn"));
		    	lat = c.getString(c.getColumnIndex("latitude"));
		    	lon = c.getString(c.getColumnIndex("longitude"));
		    	zone = c.getString(c.getColumnIndex("zone"));
		    	x = c.getString(c.getColumnIndex("x"));
		    	y = c.getString(c.getColumnIndex("y"));
		    	
		    	// The stations table has one column per line code; a non-blank value means the
		    	// station is on that line and gives its number along it, so a row with "" under a
		    	// line code is not on that line.
		    	int arrayCount = Global.linesAll.size();
		    	
		    	for(int k = 0; k < arrayCount ; k++) {
		    		
			    	String aLine = Global.linesAll.get(k);
			    	String lineNr = c.getString(c.getColumnIndex(aLine));
			    	
			    	// Excluded lines are left out here, so route search never starts or ends on
			    	// them.
			    	if(!lineNr.equals("") && !Global.linesExcluded.contains(aLine)) {
			
			    		line.add(aLine);
			    		
			    	}
			    	
		    	}
		    	
		    	
		    }

		    c.close();
		    
		}
		
		// If no row matched, empty strings and an empty line list are stored, which gives route
		// search nothing to pair.
		if(spinner.equals("S")) {

			Global.sstn = stn;
			Global.sline = line;
			Global.slat = lat;
			Global.slon = lon;
			Global.szone = zone;
			Global.sx = x;
			Global.sy = y;
			
		}
		
		if(spinner.equals("D")) {

			Global.dstn = stn;
			Global.dline = line;
			Global.dlat = lat;
			Global.dlon = lon;
			Global.dzone = zone;
			Global.dx = x;
			Global.dy = y;
			
		}

	}
	
	/**
	 * Builds the display list of routes between the stored source and destination: it writes every
	 * direct and indirect route into the temporary routelist tables, then reads them back sorted
	 * and limited, turning each into header, leg, summary and blank rows.
	 */
	public ArrayList<HashMap<String, String>> searchRoutes() {
		
		mylist2 = new ArrayList<HashMap<String, String>>();
		map = new HashMap<String, String>();
		
		List<String> sline = new ArrayList<String>();
		List<String> dline = new ArrayList<String>();

		// Route-line collections are rebuilt on each search, so they reflect only this search's
		// routes.
		Global.routesLines = new ArrayList<String>();
		Global.routesLinesExcl = new ArrayList<String>();
		Global.linefiltration = new ArrayList<HashMap<String, String>>();
	
		int sval = 0;
		int dval = 0;
		
		// A null line list keeps the empty list and a count of 0, so the loops below do nothing
		// for that side.
		if(Global.sline != null) {
			sline = Global.sline;
			sval = sline.size();
		}
		
		if(Global.dline != null) {
			dline = Global.dline;
			dval = dline.size();
		}

	    // Turn the list text "[a, b]" into the SQL list "('a','b')"
	    String exclline = Global.linesExcluded.toString();
	    // Example: the text "[g1, m1]" becomes "('g1, m1')", then "('g1',' m1')", then
	    // "('g1','m1')" once spaces are removed; an empty list gives "('')".
	    if(exclline != null && !exclline.equals("")) {
		    exclline = exclline.replace("[", "('");
		    exclline = exclline.replace("]", "')");
		    exclline = exclline.replace(",", "','");
		    exclline = exclline.replace(" ", "");
	    } else { exclline = "(' ')"; }
	    
	    String slineTable = sline.toString();
	    if(slineTable != null && !slineTable.equals("")) {
		    slineTable = slineTable.replace("[", "('");
		    slineTable = slineTable.replace("]", "')");
		    slineTable = slineTable.replace(",", "','");
		    slineTable = slineTable.replace(" ", "");
	    } else { slineTable = "(' ')"; }
	    
	    // fconnections keeps the connections leaving any source line and tconnections the
	    // connections arriving on any destination line, both without excluded lines; the
	    // two-change join in indirectRoute reads them.
	    DB.execSQL("CREATE TEMPORARY TABLE fconnections AS SELECT * FROM connections WHERE fline in "+slineTable+" AND fline NOT IN "+exclline+" AND tline NOT IN "+exclline+"");

	    String dlineTable = dline.toString();
	    if(dlineTable != null && !dlineTable.equals("")) {
		    dlineTable = dlineTable.replace("[", "('");
		    dlineTable = dlineTable.replace("]", "')");
		    dlineTable = dlineTable.replace(",", "','");
		    dlineTable = dlineTable.replace(" ", "");
	    } else { dlineTable = "(' ')"; }

	    DB.execSQL("CREATE TEMPORARY TABLE tconnections AS SELECT * FROM connections WHERE tline in "+dlineTable+" AND fline NOT IN "+exclline+" AND tline NOT IN "+exclline+"");
	    
	    dirline = "";

		// First pass: each line that serves both stations gives a direct route, so direct routes
		// get the lowest route ids.
		for (int k = 0 ; k < sval; k++) {
		
			if(sline.get(k) != null && !sline.get(k).equals("")) {
				
			    for (int l = 0 ; l < dval; l++) {
			    	
			    	if(dline.get(l) != null && !dline.get(l).equals("")) {
			    		
				    	if(sline.get(k).equals(dline.get(l))) {
				    		dirline = sline.get(k);
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "line: " + dirline);}
				    		directRoute();

				    	}
				    	
			    	}
			    	
			    }	    	
		    	
			}
			
		}
		
		// Second pass: each pair of different source and destination lines is searched for one-
		// and two-change routes through indirectRoute, which reads fline and tline from the fields
		// set here.
		for (int k = 0 ; k < sval; k++) {
		
			if(sline.get(k) != null && !sline.get(k).equals("")) {
				
			    for (int l = 0 ; l < dval; l++) {
			    	
			    	if(dline.get(l) != null && !dline.get(l).equals("")) {

				    	fline = "";
				    	tline = "";
				    	
				    	if(!sline.get(k).equals(dline.get(l))) {
				    		fline = sline.get(k);
				    		tline = dline.get(l);
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Fline: " + fline + " Tline: " + tline);}
				    		indirectRoute();

				    	}
				    	
			    	}
			    	
			    }	    	
		    	
			}
			
		}

		// Column-title row; keys "1" to "6" are the display columns, and "rL", "fmark" and "tmark"
		// carry route lines and station markers.
		map = new HashMap<String, String>();
		map.put("1", myContext.getResources().getString(R.string.sRline));
		map.put("2", myContext.getResources().getString(R.string.sRfrom));
		map.put("3", myContext.getResources().getString(R.string.sRto));
		map.put("4", "");
		map.put("5", "");
		map.put("6", "");
		map.put("rL", "");
		map.put("fmark", "");
		map.put("tmark", "");
		mylist2.add(map);
		
		// From here counter numbers the routes as they are shown, 1, 2, 3 and so on, independent
		// of the stored route ids.
		counter = 0;
		String rquery ="";
		// If both sort flags are "Y", the changes-first query below overwrites this one.
		if(Global.sortByStops.equals("Y")) {			
			// The columns have no declared type and hold quoted text, so the CAST is needed for
			// numeric order; without it "10" would sort before "9".
			rquery = "SELECT * FROM routelist ORDER BY CAST(stops AS INTEGER), CAST(changes AS INTEGER) LIMIT " + Global.limit;
		}
		if(Global.sortByChanges.equals("Y")) {			
			rquery = "SELECT * FROM routelist ORDER BY CAST(changes AS INTEGER), CAST(stops AS INTEGER) LIMIT " + Global.limit;
		}

	    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Start read Routes from Temp table");}
		Cursor c = DB.rawQuery(rquery, null);

		if (c != null ) {
			
		    while  (c.moveToNext()) {
		    	
		    	counter = counter + 1;
		    	
		    	// counterdb is the route id from the search and selects the detail rows; counter
		    	// is only the displayed position.
		    	String counterdb = c.getString(c.getColumnIndex("counter"));
		    	String changesdb = c.getString(c.getColumnIndex("changes"));
		    	String stopsdb = c.getString(c.getColumnIndex("stops"));
		    	String rLdb = c.getString(c.getColumnIndex("routeLines"));
		    	
				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", String.format(	myContext.getResources().getString(R.string.sRCounter), counter));
				map.put("3", "");
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLdb);
				map.put("fmark", "");
				map.put("tmark", "");
				mylist2.add(map);

		    	// Fetches the legs of this route, one row per line ridden.
		    	Cursor c2 = DB.rawQuery("SELECT * FROM routelistdet WHERE counter = '" + counterdb + "'", null);

				if (c2 != null ) {
					    
				    while  (c2.moveToNext()) {

				    	String linnam = c2.getString(c2.getColumnIndex("linnam"));
				    	String sname = c2.getString(c2.getColumnIndex("sname"));
				    	String dname = c2.getString(c2.getColumnIndex("dname"));
				    	String sstnr = c2.getString(c2.getColumnIndex("sstnr"));
				    	String dstnr = c2.getString(c2.getColumnIndex("dstnr"));
				    	String line = c2.getString(c2.getColumnIndex("line"));

				    	// Station marker: the line's first letter is mapped through shortnameMap
				    	// and a two-digit number is added; if the short name for "g" were "G", a
				    	// start number of "5" gives "G-05" and "12" gives "G-12".
				    	String fmark = line.substring(0,1);
				    	fmark = Global.shortnameMap.get(fmark); 				    	
						String dashsstnr = Integer.parseInt(sstnr) < 10 ? "0" + sstnr : sstnr;				    	
				    	fmark = fmark + "-" + dashsstnr;

				    	// Same marker for the end of the leg, using the leg's destination number.
				    	String tmark = line.substring(0,1);
				    	tmark = Global.shortnameMap.get(tmark); 				    	
				    	String dashdstnr = Integer.parseInt(dstnr) < 10 ? "0" + dstnr : dstnr;				    	
				    	tmark = tmark + "-" + dashdstnr;
				    	
						map = new HashMap<String, String>();
						map.put("1", linnam);
						map.put("2", sname);
						map.put("3", dname);
						map.put("4", sstnr);
						map.put("5", dstnr);
						map.put("6", line);
						map.put("rL", rLdb);
						map.put("fmark", fmark);
						map.put("tmark", tmark);
						mylist2.add(map);

				    }

					c2.close();

				}
		    	
				// After the legs come a changes and stops summary row and then a blank separator
				// row; each still carries rL so the view can link the row to the route's lines.
				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", String.format(	myContext.getResources().getString(R.string.sRChanges), changesdb));
				map.put("3", String.format(	myContext.getResources().getString(R.string.sRStops), stopsdb));
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLdb);
				map.put("fmark", "");
				map.put("tmark", "");
				mylist2.add(map);

				map = new HashMap<String, String>();
				map.put("1", "");
				map.put("2", "");
				map.put("3", "");
				map.put("4", "");
				map.put("5", "");
				map.put("6", "");
				map.put("rL", rLdb);
				map.put("fmark", "");
				map.put("tmark", "");
				mylist2.add(map);
				
		    }

			c.close();

		}
		
		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "End of reading Routes from Temp table");}
	     
		// Number of routes displayed, at most Global.limit because of the query's LIMIT.
		Global.counter = Integer.toString(counter);

		return mylist2;

	}

	/**
	 * For the source line fline and destination line tline, finds routes with one change at a
	 * station linking the two lines and, when allowed, routes with two changes through a middle
	 * line, writing each new one through updateRouteListDet and updateRouteListHeader. Positions
	 * on a line are the station's number in that line's column, and differences between them count
	 * stops.
	 */
	private void indirectRoute() {

	    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Start Indirect Route class");}
		
	    // Check if dest is currently on line with source, or vice versa

		Cursor c1 = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'", null);

		// sFlineNr and dTlineNr are the source on fline and the destination on tline; sTlineNr and
		// dFlineNr are non-blank only when the source is also on tline or the destination also on
		// fline.
		String sFlineNr = "";
		String dFlineNr = "";
		String sTlineNr = "";
		String dTlineNr = "";

		if (c1 != null ) {
		    
		    while  (c1.moveToNext()) {
		    	String StationCheck = c1.getString(c1.getColumnIndex("stn"));
		    	if(StationCheck.equals(Global.sstn)) {
			    	sFlineNr = c1.getString(c1.getColumnIndex(fline));
			    	sTlineNr = c1.getString(c1.getColumnIndex(tline));
		    	}
		    	if(StationCheck.equals(Global.dstn)) {
			    	dTlineNr = c1.getString(c1.getColumnIndex(tline));
			    	dFlineNr = c1.getString(c1.getColumnIndex(fline));
		    	}

		    }

			c1.close();

		}

		String nameFline = "";
		String nameTline = "";

		// One query fetches both line names; each row is sorted by its line code, with the
		// Japanese name used when the language is "ja".
		Cursor c2 = DB.rawQuery("SELECT * FROM lines where line = '" + fline + "' or line = '" + tline + "'", null);

		if (c2 != null ) {
		   
		    while  (c2.moveToNext()) {
		    	String LineCheck = c2.getString(c2.getColumnIndex("line"));
		    	if(LineCheck.equals(fline)) {
			    	nameFline = c2.getString(c2.getColumnIndex("name"));
			    	if(Global.language.equals("ja")) {nameFline = c2.getString(c2.getColumnIndex("nameja"));}
		    	}
		    	if(LineCheck.equals(tline)) {
			    	nameTline = c2.getString(c2.getColumnIndex("name"));
			    	if(Global.language.equals("ja")) {nameTline = c2.getString(c2.getColumnIndex("nameja"));}
		    	}

		    }

			c2.close();

		}

			// Check Single Changes

		    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Reading One Change Connection");}

		    // Same list-to-SQL conversion as in searchRoutes, rebuilt here from the current
		    // exclusions.
		    String exclline = Global.linesExcluded.toString();
		    if(exclline != null && !exclline.equals("")) {
			    exclline = exclline.replace("[", "('");
			    exclline = exclline.replace("]", "')");
			    exclline = exclline.replace(",", "','");
			    exclline = exclline.replace(" ", "");
		    } else { exclline = "(' ')"; }
		    
		    // Each row is a station (constn) where a rider can change from fline to tline.
		    Cursor c3 = DB.rawQuery("SELECT * FROM connections where fline = '" + fline + "' AND tline ='" + tline + "' AND fline NOT IN " + exclline + " AND tline NOT IN " + exclline + "", null);

			if (c3 != null ) {

				String constnName = "";
				String constnFline = "";
				String constnTline = "";
			    
			    while  (c3.moveToNext()) {
					
			    	String constn = c3.getString(c3.getColumnIndex("constn"));
			    	// A change at the source or destination itself would give an empty leg, and
			    	// that case is already covered by direct routes.
			    	if(constn.equals(Global.sstn) || constn.equals(Global.dstn)) {
			    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skipped: connection same as source/dest: " + fline + tline + constn); }
			    		continue;
			    	}

			    	Cursor c4 = DB.rawQuery("SELECT * FROM stations where stn = '" + constn + "'", null);
			    	
					if (c4 != null ) {
					    if(c4.moveToFirst()) {
					    	
					    	constnName = c4.getString(c4.getColumnIndex("name"));
					    	if(Global.language.equals("ja")) {constnName = c4.getString(c4.getColumnIndex("nameja"));}
					    	constnFline = c4.getString(c4.getColumnIndex(fline));
					    	constnTline = c4.getString(c4.getColumnIndex(tline));		    	
							
					    }					    
					    c4.close();
					    
					}
								    	
			    	// Skips routes whose first leg passes the destination: with the source at 3
			    	// and the change at 8 on fline, a destination at 5 on fline lies between them,
			    	// so the route is dropped.
			    	if(!dFlineNr.equals("")) {
			    	
				    	if( (Integer.parseInt(dFlineNr) > Integer.parseInt(sFlineNr) && Integer.parseInt(dFlineNr) < Integer.parseInt(constnFline)) ||
				    			(Integer.parseInt(dFlineNr) > Integer.parseInt(constnFline) && Integer.parseInt(dFlineNr) < Integer.parseInt(sFlineNr))	) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: " + fline + " - " + tline); }
				    		continue;
				    	}
			    		
			    	}
			    	
			    	// Mirror check: skips routes whose second leg passes back through the source,
			    	// which happens when the source's number on tline lies strictly between the
			    	// change station and the destination.
			    	if(!sTlineNr.equals("")) {
			    		
				    	if( (Integer.parseInt(sTlineNr) > Integer.parseInt(constnTline) && Integer.parseInt(sTlineNr) < Integer.parseInt(dTlineNr)) ||
					    		(Integer.parseInt(sTlineNr) > Integer.parseInt(dTlineNr) && Integer.parseInt(sTlineNr) < Integer.parseInt(constnTline)	) ) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: " + fline + " - " + tline); }
				    		continue;
				    	}
			
			    	}					    	
			    					    	
			    	// Equal numbers on the same line mean the same station, so this rejects a leg
			    	// of zero stops on either line.
			    	if(!sFlineNr.equals(constnFline) && !dTlineNr.equals(constnTline)) {

				    	// Key from both line letters plus the change station; lines "g1" and "m2"
				    	// via station "123" give "gm123", so branches whose codes share a first
				    	// letter count as one route.
				    	String InDirCheck = fline.substring(0, 1);
				    	InDirCheck = InDirCheck + tline.substring(0, 1);
				    	InDirCheck = InDirCheck + constn;
				    	    
				    	if(!dupCheck.contains(InDirCheck)) {

				    		dupCheck.add(InDirCheck);
				    			
				    		counter = counter + 1;
					    	changes = 0;
					    	stops = 0;
					    	
					    	sname = Global.sname;
					    	dname = Global.dname;

				    		
					    	// Replaces the shown source and destination names with their
					    	// via-station names when vialist lists that station on the leg's line;
					    	// the loop stops once both have been found.
					    	int viatlistcount = Global.vialist.size();
					    	int viatlistcountfound = 0;
					    	
						    for (int vl = 0 ; vl < viatlistcount; vl++) {
						
							    HashMap<String, String> map2 = Global.vialist.get(vl);
							    
							    if(map2.get("stn").equals(Global.sstn) && map2.get("line").equals(fline)) {
							    	
							    	sname = map2.get("vianame");
							    	viatlistcountfound++;
							    	
							    }
							    if(map2.get("stn").equals(Global.dstn) && map2.get("line").equals(tline)) {
							    	
							    	dname = map2.get("vianame");
							    	viatlistcountfound++;
							    	
							    }
			    
							    if(viatlistcountfound == 2) {break;}

						    }
					    	
					    	// First leg, from the source to the change station on fline; its line
					    	// code goes into routeLines for the header that follows.
					    	updateRouteListDet(Integer.toString(counter), nameFline, sname, constnName, sFlineNr, constnFline, fline);
		    				 	if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"InDir " + Integer.toString(counter) + "', '" + nameFline + "', '" + sname + "', '" + constnName + "', '" + sFlineNr + "', '" + constnFline + "', '" + fline); }

		    				 	changes = changes + 1;
		    					 
							    // The change station may carry a different via name on tline, so
							    // its name is looked up again for the second leg.
							    for (int vl = 0 ; vl < viatlistcount; vl++) {
							
								    HashMap<String, String> map2 = Global.vialist.get(vl);
								    
								    if(map2.get("stn").equals(constn) && map2.get("line").equals(tline)) {
								    	
								    	constnName = map2.get("vianame");
							    	
								    	break;
								    	
								    }
				    
							    }
								 	
							    updateRouteListDet(Integer.toString(counter), nameTline, constnName, dname, constnTline, dTlineNr, tline);	    				 	
		    				 	if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"InDir " + Integer.toString(counter) + "', '" + nameTline + "', '" + constnName + "', '" + dname + "', '" + constnTline + "', '" + dTlineNr + "', '" + tline); }
			    
		    				 	// Stops are summed over both legs; a source at 3 and change at 8
		    				 	// on fline, then change at 2 and destination at 6 on tline, give 5
		    				 	// + 4 = 9.
		    				 	stops = Math.abs(Integer.parseInt(sFlineNr) - Integer.parseInt(constnFline)) + Math.abs(Integer.parseInt(constnTline) - Integer.parseInt(dTlineNr));
		     		    		
		    				 	// On "j1" the numbers wrap around Global.circlecount, so a leg
		    				 	// longer than half the loop goes the other way: with 30 stations a
		    				 	// difference of 25 counts as 5.
		    				 	if(fline.equals("j1") || tline.equals("j1")) {
		    				 		int stops_1 = Math.abs(Integer.parseInt(sFlineNr) - Integer.parseInt(constnFline));
		    				 		int stops_2 = Math.abs(Integer.parseInt(constnTline) - Integer.parseInt(dTlineNr));
		    				 		if(fline.equals("j1")) {if(stops_1 > Global.circlecount / 2) { stops_1 = Global.circlecount - stops_1; }}
		    				 		if(tline.equals("j1")) {if(stops_2 > Global.circlecount / 2) { stops_2 = Global.circlecount - stops_2; }}
		    				 		stops = stops_1 + stops_2;
		    				 		}		    				 	
		    					 	
		    					 	// Writing the header clears routeLines, so the next route
		    					 	// starts with an empty line list.
		    					 	updateRouteListHeader(Integer.toString(counter), changes, stops);
		    							    			    					    					    				
				    	} else {
				    		
					    	if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + tline + constn );}

				    	}

			    	}
			   	    
			    }

				c3.close();

			} else {
					
				if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "No One Change Connection found");}
		
			}

		// Check Double Changes

		if(Global.limit > 20 || counter < 20) {
			
		    // Two-change search runs only while fewer than 20 routes have been written, or always
		    // when Global.limit is above 20.
		    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Reading Two Change Connections");}

		    // Joins connections from fline with connections into tline where the first change's
		    // arrival line is the second change's departure line; each row is fline to line2 at
		    // fconstn, then line2 to tline at tconstn.
		    Cursor cdc = DB.rawQuery("SELECT f.fline AS 'ffline', f.tline AS 'ftline', f.constn AS 'fconstn', t.fline AS 'tfline', t.tline AS 'ttline', t.constn AS 'tconstn' FROM fconnections AS f JOIN tconnections AS t ON f.tline = t.fline WHERE ffline = '" + fline + "' AND ttline = '" + tline + "'", null);

			if (cdc != null ) {

				String c1Name = "";
				String c1Fline = "";
				String c1Tline = "";
				
				String c2Name = "";
				String c2Fline = "";
				String c2Tline = "";
				
				String sline2 = ""; 
				String dline2 = ""; 
				String line2name = ""; 

			    while  (cdc.moveToNext()) {
			    	
			    	String f1c = cdc.getString(cdc.getColumnIndex("fconstn"));
			    	String line2 = cdc.getString(cdc.getColumnIndex("ftline"));
			    	String t2 = cdc.getString(cdc.getColumnIndex("tconstn"));

			    	// Name of the middle line, in Japanese when the language is "ja".
			    	Cursor c4 = DB.rawQuery("SELECT * FROM lines where line = '" + line2 + "'", null);
			    	
					if (c4 != null ) {
					    if(c4.moveToFirst()) {
					    	
					    	line2name = c4.getString(c4.getColumnIndex("name"));
					    	if(Global.language.equals("ja")) {line2name = c4.getString(c4.getColumnIndex("nameja"));}
					    }
					    c4.close(); 
					}

			    	// Drops pairs where either change is at the source or destination, or where
			    	// both changes are at one station, since each of these leaves a leg of no
			    	// length.
			    	if(	f1c.equals(Global.sstn) || f1c.equals(Global.dstn) ||
			    			t2.equals(Global.sstn) || t2.equals(Global.dstn) || 
			    			f1c.equals(t2)
			    		) {
			    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skipped: connection same as source/dest: " + fline + "-" + f1c + "-" + line2 + "-" + t2 + "-" + tline); }
			    		continue;
			    	}

					// One query fetches all four stations; each returned row is sorted by its code
					// into the change-station or source/destination fields.
					Cursor c1b = DB.rawQuery("SELECT * FROM stations where stn = '" + f1c + "' OR stn = '" + t2 + "' OR stn = '" + Global.sstn + "' OR stn = '" + Global.dstn + "'", null);
			    	
					if (c1b != null ) {
					    
					    while  (c1b.moveToNext()) {
					    					    
					    	String StationCheck2 = c1b.getString(c1b.getColumnIndex("stn"));

					    	if(StationCheck2.equals(f1c)) {

				    			c1Name = c1b.getString(c1b.getColumnIndex("name"));
				    			if(Global.language.equals("ja")) {c1Name = c1b.getString(c1b.getColumnIndex("nameja"));}
				    			c1Fline = c1b.getString(c1b.getColumnIndex(fline));
				    			c1Tline = c1b.getString(c1b.getColumnIndex(line2));
						    	
					    	}
					    	if(StationCheck2.equals(t2)) {
					    		
						    	c2Name = c1b.getString(c1b.getColumnIndex("name"));
								if(Global.language.equals("ja")) {c2Name = c1b.getString(c1b.getColumnIndex("nameja"));}
						    	c2Fline = c1b.getString(c1b.getColumnIndex(line2));
						    	c2Tline = c1b.getString(c1b.getColumnIndex(tline));
						    	
					    	}
					    	// Positions of the source and destination on the middle line, used
					    	// below to drop routes whose middle leg passes through them.
					    	if(StationCheck2.equals(Global.sstn)) { 
					    		
						    	sline2 = c1b.getString(c1b.getColumnIndex(line2)); 
						    	
					    	}
					    	if(StationCheck2.equals(Global.dstn)) { 
					    		
						    	dline2 = c1b.getString(c1b.getColumnIndex(line2));
						    	
					    	}

					    }
					    
					    c1b.close();
					    
					}

					// Same pass-through checks as for one change: the first leg must not pass the
					// destination, and the last leg must not pass the source.
					if(!dFlineNr.equals("")) {

						if((Integer.parseInt(dFlineNr) > Integer.parseInt(sFlineNr) && Integer.parseInt(dFlineNr) < Integer.parseInt(c1Fline)) ||
								(Integer.parseInt(dFlineNr) > Integer.parseInt(c1Fline) && Integer.parseInt(dFlineNr) < Integer.parseInt(sFlineNr))) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: " + nameFline + Global.sname + c1Name + sFlineNr + c1Fline + fline); }
				    		continue;
						} 
					}
					    	
					if(!sTlineNr.equals("")) {
						
						if( (Integer.parseInt(sTlineNr) > Integer.parseInt(c2Tline) && Integer.parseInt(sTlineNr) < Integer.parseInt(dTlineNr)) ||
							(Integer.parseInt(sTlineNr) > Integer.parseInt(dTlineNr) && Integer.parseInt(sTlineNr) < Integer.parseInt(c2Tline))) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: " + nameTline + c2Name + Global.dname + c2Tline + dTlineNr + tline); }
				    		continue;
						} 	    			
			    	}
					
					// Skips when the source lies on the middle line strictly between the two
					// change stations, so the middle leg would run back through it; the next check
					// does the same for the destination.
					if(!sline2.equals("")) {
						
						if( (Integer.parseInt(sline2) > Integer.parseInt(c1Tline) && Integer.parseInt(sline2) < Integer.parseInt(c2Fline)) ||
								(Integer.parseInt(sline2) > Integer.parseInt(c2Fline) && Integer.parseInt(sline2) < Integer.parseInt(c1Tline))) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: S " + line2name + c1Name + c2Name + c1Tline + c2Fline + line2); }
				    		continue;
						} 
					   	    			
			    	}
					
					if(!dline2.equals("")) {
						
						if( (Integer.parseInt(dline2) > Integer.parseInt(c1Tline) && Integer.parseInt(dline2) < Integer.parseInt(c2Fline)) ||
								(Integer.parseInt(dline2) > Integer.parseInt(c2Fline) && Integer.parseInt(dline2) < Integer.parseInt(c1Tline))) {
				    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Skip: D " + line2name + c1Name + c2Name + c1Tline + c2Fline + line2); }
				    		continue;
						} 
					   	    			
			    	}

					// Rejects a zero-stop leg on any of the three lines.
					if(!sFlineNr.equals(c1Fline) && !c1Tline.equals(c2Fline) && !c2Tline.equals(dTlineNr)) {
						    	    			
				    	// Key of first-line letter, first change, middle-line letter, second
				    	// change and last-line letter, such as "g101m205h" for lines g, m, h
				    	// changing at stations 101 and 205.
				    	String InDirCheck = fline.substring(0, 1);
				    	InDirCheck = InDirCheck + f1c;
				    	InDirCheck = InDirCheck + line2.substring(0, 1);
				    	InDirCheck = InDirCheck + t2;
				    	InDirCheck = InDirCheck + tline.substring(0, 1);
				    	    
				    	if(!dupCheck.contains(InDirCheck)) {

				    		dupCheck.add(InDirCheck);
				    			
				    		counter = counter + 1;
							changes = 0;
							stops = 0;
							
							sname = Global.sname;
							dname = Global.dname;

				    		
							int viatlistcount = Global.vialist.size();
							int viatlistcountfound = 0;

							for (int vl = 0 ; vl < viatlistcount; vl++) {

							    HashMap<String, String> map2 = Global.vialist.get(vl);
							    
							    if(map2.get("stn").equals(Global.sstn) && map2.get("line").equals(fline)) {
							    	
							    	sname = map2.get("vianame");
							    	viatlistcountfound++;
							    	
							    }
							    if(map2.get("stn").equals(Global.dstn) && map2.get("line").equals(tline)) {
							    	
							    	dname = map2.get("vianame");
							    	viatlistcountfound++;
							    	
							    }
			    
							    if(viatlistcountfound == 2) {break;}
							
							}
					    	
							updateRouteListDet(Integer.toString(counter), nameFline, sname, c1Name, sFlineNr, c1Fline, fline);
		    				if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"InDir " + Integer.toString(counter) + "', '" + nameFline + "', '" + sname + "', '" + c1Name + "', '" + sFlineNr + "', '" + c1Fline + "', '" + fline); }

		    				// Each leg after the first adds one change, so a stored two-change
		    				// route ends with changes equal to 2.
		    				changes = changes + 1;
					    	
							for (int vl = 0 ; vl < viatlistcount; vl++) {
						
							    HashMap<String, String> map2 = Global.vialist.get(vl);
							    
							    if(map2.get("stn").equals(f1c) && map2.get("line").equals(line2)) {
							    	
							    	c1Name = map2.get("vianame");
						    	
							    	break;
							    	
							    }
							
							}
							
							updateRouteListDet(Integer.toString(counter), line2name, c1Name, c2Name, c1Tline, c2Fline, line2);
		    				if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"InDir " + Integer.toString(counter) + "', '" + line2name + "', '" + c1Name + "', '" + c2Name + "', '" + c1Tline + "', '" + c2Fline + "', '" + line2); }
		    						 
		    				changes = changes + 1;
					 
							for (int vl = 0 ; vl < viatlistcount; vl++) {
						
							    HashMap<String, String> map2 = Global.vialist.get(vl);
							    
							    if(map2.get("stn").equals(t2) && map2.get("line").equals(tline)) {
							    	
							    	c2Name = map2.get("vianame");
						    	
							    	break;
							    	
							    }
							
							}

							updateRouteListDet(Integer.toString(counter), nameTline, c2Name, dname, c2Tline, dTlineNr, tline);	    				 	
		    				if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"InDir " + Integer.toString(counter) + "', '" + nameTline + "', '" + c2Name + "', '" + dname + "', '" + c2Tline + "', '" + dTlineNr + "', '" + tline); }
							
		    				// Stops are summed over the three legs, each the distance between its
		    				// boarding and leaving numbers.
		    				stops = Math.abs(Integer.parseInt(sFlineNr) - Integer.parseInt(c1Fline)) + Math.abs(Integer.parseInt(c1Tline) - Integer.parseInt(c2Fline)) + Math.abs(Integer.parseInt(c2Tline) - Integer.parseInt(dTlineNr));
		     		    		
		    				// Each "j1" leg longer than half the loop is replaced by the way round
		    				// the other side, as in the one-change case.
		    				if(fline.equals("j1") || line2.equals("j1") || tline.equals("j1")) {
		    				 		int stops_1 = Math.abs(Integer.parseInt(sFlineNr) - Integer.parseInt(c1Fline));
		    				 		int stops_2 = Math.abs(Integer.parseInt(c1Tline) - Integer.parseInt(c2Fline));
		    				 		int stops_3 = Math.abs(Integer.parseInt(c2Tline) - Integer.parseInt(dTlineNr));
		    				 		if(fline.equals("j1")) {if(stops_1 > Global.circlecount / 2) { stops_1 = Global.circlecount - stops_1; }}
		    				 		if(line2.equals("j1")) {if(stops_2 > Global.circlecount / 2) { stops_2 = Global.circlecount - stops_2; }}
		    				 		if(tline.equals("j1")) {if(stops_3 > Global.circlecount / 2) { stops_3 = Global.circlecount - stops_3; }}
		    				 		stops = stops_1 + stops_2 + stops_3;
		    				 	}		    				 	
		    					 	
		    					 	updateRouteListHeader(Integer.toString(counter), changes, stops);
	    							    			    					    					    				
				    	} else {
			    		
					    	if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Duplicate InDirect Route: " + fline + f1c + line2 + t2 + tline );}
		
				    	}

					}
			    
			    }

				cdc.close();

			}

		}

		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "End Indirect Route class");}
		
	}

	/**
	 * Writes one leg of route counted and prepends its line to routeLines, so legs g1 then m1
	 * leave "m1,g1,"; all of a route's legs must be written before its header.
	 */
	private void updateRouteListDet(String counted, String linnam, String sname, String dname, String sstnr, String dstnr, String line) {

	    DB.execSQL("INSERT INTO routelistdet VALUES ('" + counted + "', '" + linnam + "', '" + sname + "', '" + dname + "', '" + sstnr + "', '" + dstnr + "', '" + line + "' )");		    				 	    					 							    			

	    routeLines = line + "," + routeLines;
	    
    	// Collects each distinct line used by any route of this search.
    	if(!Global.routesLines.contains(line)) {Global.routesLines.add(line);}

	}

	/**
	 * Stores the route's summary together with the line list gathered from its legs, then clears
	 * that list for the next route.
	 */
	private void updateRouteListHeader(String counter, int changes, int stops) {

	    DB.execSQL("INSERT INTO routelist VALUES ('" + counter + "', '" + changes + "', '" + stops + "', '" + routeLines + "' )");		    				 	

	    routeLines = "";

	}

	/**
	 * Writes the single-leg route along dirline from the source to the destination, with its stop
	 * count, unless a direct route on a line with the same first letter is already stored.
	 */
	private void directRoute() {

	    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Start Direct Route class");}
		
	    // Only the first letter is the key, so of two branch lines sharing a letter just the first
	    // one tried produces a direct route.
	    String dirlineshort = dirline.substring(0, 1);
    	if(dupCheck.contains(dirlineshort)) {
    		if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "Duplicate Direct Route: " + dirline);}
    		return;
    	}
	    dupCheck.add(dirlineshort);

	    
		// The source and destination numbers on dirline give the ends of the leg and, below, the
		// stop count.
		Cursor c1 = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.sstn + "'", null);

		if (c1 != null ) {
		    
		    if  (c1.moveToFirst()) {
		    	sstnr = c1.getString(c1.getColumnIndex(dirline));
		    }
		    c1.close();
		    
		}

		Cursor c2 = DB.rawQuery("SELECT * FROM stations where stn = '" + Global.dstn + "'", null);

		if (c2 != null ) {
		    
		    if  (c2.moveToFirst()) {
		    	dstnr = c2.getString(c2.getColumnIndex(dirline));
		    }
		    c2.close();
		    
		}

 		// The route id advances only once the route has passed the duplicate check above.
 		counter = counter + 1;
 		
		Cursor c3 = DB.rawQuery("SELECT name, nameja FROM lines where line = '" + dirline + "'", null);

		if (c3 != null ) {
		    
		    if  (c3.moveToFirst()) {
		    	dirlinnam = c3.getString(c3.getColumnIndex("name"));
		    	if(Global.language.equals("ja")) {dirlinnam = c3.getString(c3.getColumnIndex("nameja"));}
		    }
		    c3.close();
		    
		}

    	// Via-station names replace the plain station names when vialist lists the source or
    	// destination on this line.
    	sname = Global.sname;
    	dname = Global.dname;
    	
    	int viatlistcount = Global.vialist.size();
    	int viatlistcountfound = 0;
		
	    for (int vl = 0 ; vl < viatlistcount; vl++) {
	
		    HashMap<String, String> map2 = Global.vialist.get(vl);
		    
		    if(map2.get("stn").equals(Global.sstn) && map2.get("line").equals(dirline)) {
		
		    	sname = map2.get("vianame");
		    	viatlistcountfound++;
		    	
		    }
		    if(map2.get("stn").equals(Global.dstn) && map2.get("line").equals(dirline)) {
		    	
		    	dname = map2.get("vianame");
		    	viatlistcountfound++;
		    	
		    }

		    if(viatlistcountfound == 2) {break;}
		    
	    }
	
	    updateRouteListDet(Integer.toString(counter), dirlinnam, sname, dname, sstnr, dstnr, dirline);
	 	if(Global.log == 1) {Log.i(this.getClass().getSimpleName(),"Dir " + Integer.toString(counter) + "', '" + dirlinnam + "', '" + sname + "', '" + dname + "', '" + sstnr + "', '" + dstnr + "', '" + dirline + "' )"); }
	    
	 	changes = 0;
	 	stops = 0;
	 	
	    // For example, stations 4 and 11 on the line give 7 stops; on "j1" a difference over half
	    // of circlecount is wrapped to the shorter way round.
	    stops = Math.abs(Integer.parseInt(sstnr) - Integer.parseInt(dstnr));
	    
	    if(dirline.equals("j1")) {
	    	if(stops > Global.circlecount / 2) { stops = Global.circlecount - stops; }
	    }
	    	
	 	updateRouteListHeader(Integer.toString(counter), changes, stops);

	    if(Global.log == 1) {Log.i(this.getClass().getSimpleName(), "End Direct Route class");}
 	
	} 

	/**
	 * Fills Global.stnlineslist with station rows, adding to what is already there, in a mode set
	 * by Global.lineDetailsCallingActivity: "Main" lists one line's stations in order, "RouteList"
	 * the stretch between stnrf and stnrt, and "MainSpinnerTouch" or "" every live station for the
	 * station picker. It also loads vialist once.
	 */
	public void lineDetails() {

		Global.linemap = new HashMap<String, String>();
		
		// The two line-view modes first add a title row of the line name and its end stations,
		// with blank coordinates.
		if(Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")) {

			String linename = "";
			String fromstnname = "";
			String tostnname = "";

    		// The two joins to stations turn the line's branfrom and branto codes into station
    		// names; a line whose end codes have no station row returns no row, leaving the names
    		// blank.
    		String lineDetailsSearch = "SELECT a.line AS 'line', a.name AS 'linename', a.nameja AS 'linenameja',a.branfrom AS 'branfrom', b.name AS 'branfromname', b.nameja AS 'branfromnameja',a.branto AS 'branto', c.name AS 'brantoname', c.nameja AS 'brantonameja',a.include AS 'include' FROM lines AS a INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto  where a.line = '" + Global.line + "'";
			Cursor c = DB.rawQuery(lineDetailsSearch, null);
			
			if (c != null ) {
	
			    if  (c.moveToFirst()) {
			    	
			    	linename = c.getString(c.getColumnIndex("linename"));
			    	fromstnname = c.getString(c.getColumnIndex("branfromname"));
			    	tostnname = c.getString(c.getColumnIndex("brantoname"));
			    	
			    	if(Global.language.equals("ja")) {
				    	linename = c.getString(c.getColumnIndex("linenameja"));
				    	fromstnname = c.getString(c.getColumnIndex("branfromnameja"));
				    	tostnname = c.getString(c.getColumnIndex("brantonameja"));
			    	}
			    	
			    }
			    
			    c.close();
			    
			}
					
			String linedesc = "";
			
			// Ends are shown in travel order, reversed when ascdesc is "DESC".
			if(Global.ascdesc.equals("ASC") || Global.ascdesc.equals("")) {
				
				linedesc = fromstnname + " -> " + tostnname;
				
			} else {
				
				linedesc = tostnname + " -> " + fromstnname;
				
			}
			
	    	Global.linenam = linename;
			
			Global.linemap.put("name", linename + " (" + linedesc + ")");
			Global.linemap.put("lat", "");
			Global.linemap.put("lon", "");
			Global.stnlineslist.add(Global.linemap);

		}
		
		// vialist is loaded only once and kept; later calls, and the route helpers, reuse the list
		// already loaded.
		if(Global.vialist != null && Global.vialist.size() > 0) {
			
			//Do Nothing, Vialist already in memory
			
		} else {

			Global.vialist = new ArrayList<HashMap<String,String>>();
	
			Cursor c = DB.rawQuery("SELECT a.stn, a.line, a.viastn, b.name AS 'vianame', b.nameja AS 'vianameja' FROM viastn AS a JOIN stations AS b ON b.stn = a.viastn", null);
	
			if (c != null ) {
				    
			    while  (c.moveToNext()) {
			    	
			    	HashMap<String, String> map2 = new HashMap<String, String>();
			
			    	String cstn = c.getString(c.getColumnIndex("stn"));
			    	String cline = c.getString(c.getColumnIndex("line"));
			    	String cviastn = c.getString(c.getColumnIndex("vianame"));
						
			    	map2.put("stn", cstn);
			    	map2.put("line", cline);
			    	map2.put("vianame", cviastn);
			    	
					// vianame is put twice; the second put wins, so the Japanese name replaces the
					// English one when the language is "ja".
					if(Global.language.equals("ja")) {cviastn = c.getString(c.getColumnIndex("vianameja"));}
			    	
					map2.put("vianame", cviastn);
						    	
			        Global.vialist.add(map2);
			
				}
			
				c.close();
			
			}
		
		}

		String lineDetailsSearch = "";
		
		if(Global.lineDetailsCallingActivity.equals("Main")) {
			
			// Stations on the line have a non-blank value in its column; casting sorts them by
			// number instead of as text.
			lineDetailsSearch="SELECT * FROM stations where " + Global.line + " <> ''  ORDER BY CAST(" + Global.line + " AS INTEGER) ";
			
		} else {
			
			// Default for any other mode: every station, unfiltered; the RouteList and picker
			// modes replace it below.
			lineDetailsSearch="SELECT * FROM stations ";			
			
		}		

		if(Global.lineDetailsCallingActivity.equals("RouteList")) {
			
			// Limits the line to the numbers between stnrf and stnrt and orders them in travel
			// direction; the quoted column name is cast so the comparisons are numeric.
			lineDetailsSearch = "SELECT * FROM stations WHERE CAST(\""+ Global.line + "\" AS INTEGER) >= "+ Global.stnrf + " "+ "AND CAST(\"" + Global.line +"\" AS INTEGER) <= "+ Global.stnrt + " AND " + Global.line + " <> ''  ORDER BY CAST(\""+ Global.line + "\" AS INTEGER) " + Global.ascdesc + "";
			
		    if(Global.line.equals("j1")) {

			    // jrS and jrD are the boarding and leaving numbers in travel order, swapped
			    // together with their text forms when the direction is "DESC".
			    int jrS = Integer.parseInt(Global.stnrf);
			    int jrD = Integer.parseInt(Global.stnrt);

			    String jrFrom = Global.stnrf;
			    String jrTo = Global.stnrt;
			    
			    if(Global.ascdesc.equals("DESC")) {
				    
			    	jrS = Integer.parseInt(Global.stnrt);
				    jrD = Integer.parseInt(Global.stnrf);
				    
			    	jrFrom = Global.stnrt;
				    jrTo = Global.stnrf;
				    
			    }

			    // On the loop line, go the shorter way round
			    if(Math.abs(jrS - jrD) > Global.circlecount / 2) {

				    // "WHERE 0" copies the stations column layout with no rows, making an empty
				    // table ready for the ordered inserts below.
				    DB.execSQL("CREATE TEMPORARY TABLE j1stations AS SELECT * FROM stations WHERE 0");
			    
				    // Boarding number higher than leaving number: with 30 stations, going from 27
				    // to 3 inserts 27 to 30 and then 1 to 3, both ascending, so the loop is walked
				    // forward through the wrap.
				    if(jrS > jrD) {
				    	
					    DB.execSQL("INSERT INTO j1stations SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) >= '"+ jrFrom +"' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC");
					    DB.execSQL("INSERT INTO j1stations SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) <= '"+ jrTo +"' ORDER BY CAST(" + Global.line + " AS INTEGER) ASC");

					    Global.ascdesc = "ASC";
					    
				    } else {
				    	
				    	// Boarding number lower: going from 3 to 27 inserts 3 down to 1 and then
				    	// 30 down to 27, walking the loop backward through the wrap.
				    	DB.execSQL("INSERT INTO j1stations SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) <= '"+ jrFrom +"' ORDER BY CAST(" + Global.line + " AS INTEGER) DESC");
					    DB.execSQL("INSERT INTO j1stations SELECT * FROM stations WHERE " + Global.line + " <> '' AND CAST(" + Global.line + " AS INTEGER) >= '"+ jrTo +"' ORDER BY CAST(" + Global.line + " AS INTEGER) DESC");

					    Global.ascdesc = "DESC";
					    	
				    }
				    
				    // Rows come back from the temporary table without an ORDER BY, in the order
				    // the inserts above added them.
				    lineDetailsSearch = "SELECT * FROM j1stations";
				    
			    }
		    	
		    }
		    
		}

		// Picker mode lists only live stations with codes below 1000, sorted by the name in the
		// current language.
		if(Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals("")) { 

			if(Global.language.equals("ja")) {
				lineDetailsSearch="SELECT * FROM stations " + 
		    			" WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y' order by nameja";
			} else {
				lineDetailsSearch="SELECT * FROM stations " + 
		    			" WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y' order by name";
			}
			
			
			// The picker list restarts with a "select" entry that comes ahead of every station
			// name.
			Global.stations.clear();
			Global.stations.add("select");

		}

		Cursor c = DB.rawQuery(lineDetailsSearch, null);
	
		if (c != null ) {
			    
		    while  (c.moveToNext()) {
				
				Global.linemap = new HashMap<String, String>();
		    	
		    	String stnname = c.getString(c.getColumnIndex("name"));
		    	
		    	if(Global.language.equals("ja")) {stnname = c.getString(c.getColumnIndex("nameja"));}
		    	
		    	String stn = c.getString(c.getColumnIndex("stn"));

		    	if(Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")) {

		    		// Marker of line short name and two-digit number, formed the same way as the
		    		// route markers in searchRoutes.
		    		String linmark = Global.line.substring(0,1);
				    linmark = Global.shortnameMap.get(linmark);

			    	String dashstn = c.getString(c.getColumnIndex(Global.line));
					dashstn = Integer.parseInt(dashstn) < 10 ? "0" + dashstn : dashstn;				    	
			    	linmark = linmark + "-" + dashstn;
			    	
					Global.linemap.put("linmark", linmark);
		    		
		    	} else {
		    		
					Global.linemap.put("linmark", "");
		    		
		    	}

		    	if(Global.lineDetailsCallingActivity.equals("Main") || Global.lineDetailsCallingActivity.equals("RouteList")) {

			    	//skip stations listed as via stations of this line

				    int vialistcount = Global.vialist.size();
				    
				    String usedvia = "";

				    for (int vl = 0 ; vl < vialistcount; vl++) {
						
					    HashMap<String, String> map2 = Global.vialist.get(vl);
					    
					    String cstn = map2.get("stn");
					    String cline = map2.get("line");
					    
					    // A station listed in vialist for this line is left out of the line's
					    // list, because the continue skips every step below for that row.
					    if(cstn.equals(stn) && cline.equals(Global.line)) {
					    	
					    	usedvia = "Y";
					    	
					    }
					    if(usedvia.equals("Y")) {break;}
				
				    }
				    
				    if(usedvia.equals("Y")) {continue;}

		    	}
		    	
		    	Global.linemap.put("stn", stn);
				Global.linemap.put("name", stnname);
						    	
		    	int arrayCount = Global.linesAll.size();
		    	
		    	List<String> stnlinechecklist = new ArrayList<String>();
		    	boolean display = false;
		    	
		    	// Every line column is checked: each non-blank one adds the line's first letter to
		    	// the badge list and its number to the row, and a line that is not excluded makes
		    	// the station displayable in picker mode.
		    	for(int k = 0; k < arrayCount ; k++) {
		    		
			    	String aLine = Global.linesAll.get(k);
			    	String stnlinenumber = c.getString(c.getColumnIndex(aLine));
			    	
			    	if(!stnlinenumber.equals("")) {
			    		
			    		String shortaLine = aLine.substring(0, 1);
			    		
			    		stnlinechecklist.add(shortaLine);
					
			    		Global.linemap.put(aLine, stnlinenumber);
				    	
				    	if(!Global.linesExcluded.contains(aLine)) {
				    		
				    		display = true;
				    		
				    	}
						
			    	}
			    	
		    	}
		    	
		    	// Each line letter gets an upper-case badge key holding its padded short name, or
		    	// "" when the station is not on any line with that letter; the padding width
		    	// differs by letter.
		    	if(stnlinechecklist.contains("g")) {
		    		
					Global.linemap.put("G", "  " + Global.shortnameMap.get("g") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("G", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("m")) {
		    		
					Global.linemap.put("M", "  " + Global.shortnameMap.get("m") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("M", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("b")) {
		    		
					Global.linemap.put("B", " " + Global.shortnameMap.get("b") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("B", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("h")) {
		    		
					Global.linemap.put("H", "  " + Global.shortnameMap.get("h") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("H", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("t")) {
		    		
					Global.linemap.put("T", "  " + Global.shortnameMap.get("t") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("T", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("c")) {
		    		
					Global.linemap.put("C", "  " + Global.shortnameMap.get("c") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("C", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("y")) {
		    		
					Global.linemap.put("Y", "  " + Global.shortnameMap.get("y") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("Y", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("z")) {
		    		
					Global.linemap.put("Z", "  " + Global.shortnameMap.get("z") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("Z", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("n")) {
		    		
					Global.linemap.put("N", "  " + Global.shortnameMap.get("n") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("N", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("f")) {
		    		
					Global.linemap.put("F", "  " + Global.shortnameMap.get("f") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("F", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("a")) {
		    		
					Global.linemap.put("A", "  " + Global.shortnameMap.get("a") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("A", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("i")) {
		    		
					Global.linemap.put("I", "   " + Global.shortnameMap.get("i") + "   ");
					
		    	} else {
		    		
		    		Global.linemap.put("I", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("s")) {
		    		
					Global.linemap.put("S", "  " + Global.shortnameMap.get("s") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("S", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("e")) {
		    		
					Global.linemap.put("E", "  " + Global.shortnameMap.get("e") + "  ");
					
		    	} else {
		    		
		    		Global.linemap.put("E", "");
		    		
		    	}
		    	
		    	if(stnlinechecklist.contains("j")) {
		    		
					Global.linemap.put("J", " " + Global.shortnameMap.get("j") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("J", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("k")) {
		    		
					Global.linemap.put("K", " " + Global.shortnameMap.get("k") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("K", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("o")) {
		    		
					Global.linemap.put("O", " " + Global.shortnameMap.get("o") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("O", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("u")) {
		    		
					Global.linemap.put("U", " " + Global.shortnameMap.get("u") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("U", "");
		    		
		    	}

		    	if(stnlinechecklist.contains("r")) {
		    		
					Global.linemap.put("R", " " + Global.shortnameMap.get("r") + " ");
					
		    	} else {
		    		
		    		Global.linemap.put("R", "");
		    		
		    	}

		    	// Coordinates and the live flag are copied for every row, whatever the mode.
		    	String lat = c.getString(c.getColumnIndex("latitude"));
		    	String lon = c.getString(c.getColumnIndex("longitude"));
		    	String xcoord = c.getString(c.getColumnIndex("x"));
		    	String ycoord = c.getString(c.getColumnIndex("y"));

		    	String live = c.getString(c.getColumnIndex("live"));
		    	
				Global.linemap.put("lat", lat);
				Global.linemap.put("lon", lon);
				Global.linemap.put("xcoord", xcoord);
				Global.linemap.put("ycoord", ycoord);
				Global.linemap.put("live", live);

				// The line views keep every row, while picker mode keeps only stations with at
				// least one line that is not excluded, adding their names to the picker too; other
				// modes add nothing.
				if(Global.lineDetailsCallingActivity.equals("RouteList") || Global.lineDetailsCallingActivity.equals("Main")) {
					
						Global.stnlineslist.add(Global.linemap);

				}
				
				if(Global.lineDetailsCallingActivity.equals("MainSpinnerTouch") || Global.lineDetailsCallingActivity.equals(""))  {
				
					if(display) {
						
						Global.stnlineslist.add(Global.linemap);
						Global.stations.add(stnname);
						
					}
					
				}
				
		    	
		    }
		    
			// A blank row always closes the list.
			Global.linemap = new HashMap<String, String>();
			Global.linemap.put("name", "");
			Global.linemap.put("lat", "");
			Global.linemap.put("lon", "");
			Global.stnlineslist.add(Global.linemap);
		    
		    c.close();
		    
		}
	    
	}

	/**
	 * Finds the station nearest to the last known position among the names in Global.stations,
	 * using the sum of absolute latitude and longitude differences in degrees as the distance, and
	 * stores its name in Global.nearbystation.
	 */
	public void searchStationNearby() {

		String name = "";
		Double diffsum = 0.0;
		Double currentlat = 0.0;
		Double currentlon = 0.0;
		
		// A scratch table collects each candidate's distance so that SQL can do the sorting.
		DB.execSQL("CREATE TEMPORARY TABLE nearstation (name,diffsum)");

		Cursor c = DB.rawQuery("SELECT * FROM stations WHERE CAST (stn AS INTEGER) < 1000 AND live = 'Y'", null);

		if (c != null ) {
		    
		    if  (c.moveToFirst()) {
		    	
		        do { 

			    	name = c.getString(c.getColumnIndex("name"));
			    	
			    	if(Global.language.equals("ja")) {name = c.getString(c.getColumnIndex("nameja"));}
			    	
			    	// Only stations in the current picker list count, so the result is always a
			    	// name the picker can show.
			    	if(Global.stations.contains(name)) {

				    	currentlat = c.getDouble(c.getColumnIndex("latitude"));
				    	currentlon = c.getDouble(c.getColumnIndex("longitude")); 
			    		
				    	// For example, a station 0.004 degrees north and 0.003 degrees east of the
				    	// position scores 0.007.
				    	diffsum = Math.abs(currentlat - Global.lastKnownLat) + Math.abs(currentlon - Global.lastKnownLon) ;
					    	
				    	String Query2 = "INSERT into nearstation(name,diffsum) VALUES('" + name + "'," + "'" + diffsum + "')";			
			
					    DB.execSQL(Query2);
			    	
			    	}
		    	
		        } while(c.moveToNext()); 
		        	
		    }
		    	
		    c.close();
		    
		}
		
		// diffsum is stored as text, and a small one reads like "6.0E-4", so it is sorted as a number
		String Squery = "SELECT * FROM nearstation ORDER by CAST(diffsum AS REAL)";
		
		Cursor c1 = DB.rawQuery(Squery, null);
			
		if (c1 != null ) {
		    
		    if  (c1.moveToFirst()) {

		    	// The first row is the smallest distance; when no station qualifies, nearbystation
		    	// keeps its previous value.
		    	Global.nearbystation = c1.getString(c1.getColumnIndex("name"));

		    }	    	
		    
		    c1.close();
		    
		}
	    
	}

	/**
	 * Creates the temporary header and detail tables that the route helpers insert into; this must
	 * run before searchRoutes, and the tables exist only on this connection.
	 */
	public void createEmptyRoutetables() {

		// Store results temporary in RouteList tables for Header
        DB.execSQL("CREATE TEMPORARY TABLE routelist (counter, changes, stops, routeLines)");

	    // Store results temporary in RouteList tables for Detail
        DB.execSQL("CREATE TEMPORARY TABLE routelistdet (counter, linnam, sname, dname, sstnr, dstnr, line)");			

	}
	
	/**
	 * Each setting has a fixed _id from 10 to 14, and INSERT OR REPLACE overwrites the earlier row
	 * with the same id, so each setting is stored only once.
	 */
	public void saveUserSettings() {
		
	      DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");
	      DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (10,'" + Global.toggleVibration + "')");
	      DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (11,'" + Global.toggleToast + "')");
	      DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (12,'" + Global.langset + "')");
	      DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (13,'" + Global.tooltip + "')");
	      DB.execSQL("INSERT OR REPLACE INTO userparams VALUES (14,'" + Global.toggleEnhStationSearch + "')");
	      
	}

	/**
	 * Reads the settings back by the same ids; an id with no row leaves its Global value as it
	 * was.
	 */
	public void getUserSettings() {

	      DB.execSQL("CREATE TABLE IF NOT EXISTS userparams (_id INTEGER PRIMARY KEY, value)");
	      
		  Cursor c2 = DB.rawQuery("SELECT * FROM userparams", null);

          if (c2 != null) {
              if (c2.moveToFirst()) {
                  do {
                      int id = c2.getInt(c2.getColumnIndex("_id"));

                      if (id == 10) { Global.toggleVibration = c2.getString(c2.getColumnIndex("value")); }

                      if (id == 11) { Global.toggleToast = c2.getString(c2.getColumnIndex("value")); }

                      if (id == 12) { Global.langset = c2.getString(c2.getColumnIndex("value")); }
                      
                      if (id == 13) {
                          String tooltip = c2.getString(c2.getColumnIndex("value"));
                          // An empty or null tooltip value keeps the current Global.tooltip
                          // instead of being parsed as a number.
                          if (tooltip != null && !tooltip.equals("")) {
                              Global.tooltip = Integer.parseInt(tooltip);
                          }
                      }

                      if (id == 14) { Global.toggleEnhStationSearch = c2.getString(c2.getColumnIndex("value")); }
                      
				    } while(c2.moveToNext()); 
				        	
				}
				    
		     c2.close();
	    
		}

	}

	/**
	 * Returns one entry per distinct first letter of the line codes, upper-cased as "lincode",
	 * with the name of the first line found for that letter.
	 */
	public ArrayList<HashMap<String, String>> fetchLines() {
		
		ArrayList<HashMap<String, String>> listLines = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> map = new HashMap<String, String>();

		List<String> listShortLine = new ArrayList<String>();
		
	    Cursor c = DB.rawQuery("SELECT * from lines", null);

		if(c != null) {

			while(c.moveToNext()) {

				String line = c.getString(c.getColumnIndex("line"));
				String name = c.getString(c.getColumnIndex("name"));
				
				if(Global.language.equals("ja")) {name = c.getString(c.getColumnIndex("nameja"));}
				
				String shortLine = line.substring(0,1);
				
				if(!listShortLine.contains(shortLine)) {
					
					map = new HashMap<String, String>();
					// A fixed locale keeps upper-casing independent of the device locale, where
					// rules such as Turkish dotless i could change a letter.
					map.put("lincode", shortLine.toUpperCase(Locale.UK));
					map.put("name", name);
					listLines.add(map);
					
					listShortLine.add(shortLine);
					
				}
				
			}

			c.close();
			
		}

		return listLines;
		
	}

	/**
	 * Reads every line with its branch ends, inclusion flag, short name and type into
	 * Global.lineinclusion, records each line code in linesAll and its short name by first letter,
	 * and brings linesExcluded in line with each line's include flag.
	 */
	public void fetchLineInclusion() {

		ArrayList<HashMap<String, String>> listInclusion = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> map = new HashMap<String, String>();

	    // Lines whose branfrom or branto has no station row are dropped by the inner joins and
	    // appear in none of the outputs.
	    Cursor c = DB.rawQuery("SELECT a.line AS 'line', a.name AS 'linename', a.nameja AS 'linenameja',a.branfrom AS 'branfrom', b.name AS 'branfromname', b.nameja AS 'branfromnameja', a.branto AS 'branto', c.name AS 'brantoname', c.nameja AS 'brantonameja', a.include AS 'include',  a.shortname AS 'lineshortname', a.type AS 'type' FROM lines AS a INNER JOIN stations AS b ON b.stn = a.branfrom INNER JOIN stations AS c ON c.stn = a.branto ", null);

		if(c != null) {

			while(c.moveToNext()) {

				String line = c.getString(c.getColumnIndex("line"));
				String linename = c.getString(c.getColumnIndex("linename"));
				String fromstnname = c.getString(c.getColumnIndex("branfromname"));
				String tostnname = c.getString(c.getColumnIndex("brantoname"));
				
				if(Global.language.equals("ja")) {linename = c.getString(c.getColumnIndex("linenameja"));}
				if(Global.language.equals("ja")) {fromstnname = c.getString(c.getColumnIndex("branfromnameja"));}
				if(Global.language.equals("ja")) {tostnname = c.getString(c.getColumnIndex("brantonameja"));}
				
				String include = c.getString(c.getColumnIndex("include"));
				String shortname = c.getString(c.getColumnIndex("lineshortname"));
				String type = c.getString(c.getColumnIndex("type"));
				
				String branch = fromstnname + " -> " + tostnname;
				
				map = new HashMap<String, String>();
				map.put("line", line);
				map.put("linename", linename);
				map.put("branch", branch);
				map.put("include", include);
				map.put("type", type);
				map.put("changed", "");
				
				listInclusion.add(map);
				
				Global.linesAll.add(line);
				String shortline = line.substring(0,1);
				// Lines sharing a first letter share one entry, so the last row read sets the
				// short name for that letter.
				Global.shortnameMap.put(shortline,shortname);
				
				// "OFF" adds the line to the exclusions once and "ON" removes it; any other value
				// leaves the exclusions unchanged.
				if(include.equals("OFF") && !Global.linesExcluded.contains(line)) {
					
					Global.linesExcluded.add(line);
					
				}

				if(include.equals("ON") && Global.linesExcluded.contains(line)) {
					
					int lIndex = Global.linesExcluded.indexOf(line);
					Global.linesExcluded.remove(lIndex);
					
				}
				
			}

			c.close();
			
		}

		Global.lineinclusion = listInclusion;
		
	}

	/**
	 * Writes each entry flagged "changed" = "Y" back to the lines table and then clears the flag,
	 * so each edit is saved once; fetchLineInclusion must have filled the list first.
	 */
	public void updateLineInclusion() {
		
		if(Global.lineinclusion != null && Global.lineinclusion.size() > 0) {
			
			int listsize = Global.lineinclusion.size();
			
			for(int i = 0; i < listsize ; i++) {
				
				HashMap<String, String> map = Global.lineinclusion.get(i);
				
				String changedFlag = map.get("changed");
				
				if(changedFlag.equals("Y")) {
					
					String line = map.get("line");
					String include = map.get("include");
					
			        DB.execSQL("UPDATE lines SET include = '" + include + "' WHERE line = '" + line + "'" );
			        
			        map.put("changed", "");
			        
				}
				
			}
			
		}
		
	}
	
}
